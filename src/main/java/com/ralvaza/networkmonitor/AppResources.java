/*
 * Holds the integer resource identifiers that the app passes to Android APIs, grouped into one
 * nested holder class per kind of resource: arrays, colors, dimensions, drawables, view ids,
 * layouts, menus, strings and styles. Other classes read these fields directly by qualified name.
 * For example, the settings dialog inflates LayoutResources.settings_editor, finds its checkboxes
 * by IdResources values and labels its buttons with StringResources values. Nothing is computed
 * here, and every field is a public static int set only by its initializer.
 */
package com.ralvaza.networkmonitor;

/**
 * Has no members of its own besides the nested classes, so it acts only as a namespace and callers
 * always write AppResources.<Kind>.<name>.
 */
public final class AppResources {
	/**
	 * Two array identifiers whose names differ only by the no_dhcp suffix; which one a caller uses
	 * is decided outside this class.
	 */
	public static final class ArrayResources {

		/**
		 * These fields, like every field in this file, are static but not final, so readers load
		 * them at run time instead of having them inlined as compile-time constants; assigning to
		 * one would change the value every later reader sees.
		 */
		public static int address_types = 0x7f030000;
		public static int address_types_no_dhcp = 0x7f030001;

	}

	/**
	 * Within each nested class, entries are listed in name order (uppercase before lowercase) and
	 * their values increase in that same order, with gaps where no field is declared; white and
	 * yellow, for example, sit well above lighter_gray.
	 */
	public static final class ColorResources {

		public static int actionbar_background = 0x7f06001b;
		public static int actionbar_background_empty = 0x7f06001c;
		public static int atakBlue = 0x7f06001f;
		public static int atakRed = 0x7f060020;
		public static int atakWhite = 0x7f060021;
		public static int black_overlay = 0x7f060026;
		public static int dark_gray = 0x7f060035;
		public static int darker_gray = 0x7f060036;
		public static int gray = 0x7f060065;
		public static int green = 0x7f060066;
		public static int led_green = 0x7f060069;
		public static int led_red = 0x7f06006a;
		public static int light_blue = 0x7f06006b;
		public static int light_gray = 0x7f06006c;
		public static int lighter_gray = 0x7f06006d;
		public static int white = 0x7f0603ce;
		public static int yellow = 0x7f0603cf;

	}

	/**
	 * Only two dimension identifiers are declared, one per margin direction suggested by their
	 * names.
	 */
	public static final class DimenResources {

		public static int activity_horizontal_margin = 0x7f070051;
		public static int activity_vertical_margin = 0x7f070052;

	}

	/**
	 * Several drawable names form families that share a prefix, such as box_*_bg, btn_gray_* and
	 * network*; each member is a separate resource with its own value, and nothing in this class
	 * links them.
	 */
	public static final class DrawableResources {

		public static int box_blue_bg = 0x7f080079;
		public static int box_gray_bg = 0x7f08007a;
		public static int box_red_bg = 0x7f08007b;
		public static int box_white_bg = 0x7f08007c;
		public static int box_yellow_bg = 0x7f08007d;
		public static int btn_gray = 0x7f080082;
		public static int btn_gray_bg = 0x7f080083;
		public static int btn_gray_default = 0x7f080084;
		public static int btn_gray_disabled = 0x7f080085;
		public static int btn_gray_no_checked_highlight = 0x7f080086;
		public static int btn_gray_selected = 0x7f080087;
		public static int card_edge = 0x7f08008c;
		public static int cell_border_top = 0x7f08008d;
		public static int delete = 0x7f08008e;
		public static int info = 0x7f0800a9;
		public static int item_closed = 0x7f0800aa;
		public static int item_open = 0x7f0800ab;
		public static int launcher = 0x7f0800ac;
		public static int more_vert = 0x7f0800fd;
		public static int network = 0x7f080125;
		public static int network_gone = 0x7f080126;
		public static int networkconfigured = 0x7f080127;
		public static int networkfound = 0x7f080128;
		public static int networkinactive = 0x7f080129;
		public static int networkunconfigured = 0x7f08012a;
		public static int phone = 0x7f080138;
		public static int refresh = 0x7f080139;
		public static int report = 0x7f08013a;
		public static int test = 0x7f08013b;
		public static int wrench = 0x7f08013f;

	}

	/**
	 * View identifiers used with findViewById. Several come as a *_checkbox and *_layout pair. In
	 * NetworkSettingsDialog the checkbox id is used to read and write a stored flag, and a layout
	 * id is used to hide or show a whole row.
	 */
	public static final class IdResources {

		public static int about = 0x7f09000e;
		public static int address = 0x7f090049;
		public static int address_configuration = 0x7f09004a;
		public static int address_ll = 0x7f09004b;
		public static int bdat_checkbox = 0x7f090063;
		public static int bdat_device_layout = 0x7f090064;
		public static int blackInterface = 0x7f090069;
		public static int cancel_button = 0x7f090073;
		public static int card_border = 0x7f090074;
		public static int card_view = 0x7f090075;
		/**
		 * The settings dialog stores this checkbox under the key held in fenreRixControlKey, whose
		 * field name does not match this id, so find the pairing in that class rather than by
		 * name.
		 */
		public static int cell_wifi_control_checkbox = 0x7f090077;
		public static int cell_wifi_control_layout = 0x7f090078;
		public static int cfg_options = 0x7f09007e;
		public static int clear = 0x7f090086;
		public static int configuration_ll = 0x7f09008e;
		public static int configured_device_list = 0x7f09008f;
		public static int create_default_route = 0x7f09009b;
		public static int detectionProgressBar = 0x7f0900ac;
		public static int dhcpConfiguration = 0x7f0900ad;
		public static int divider = 0x7f0900b7;
		public static int dns = 0x7f0900b8;
		public static int edit_button = 0x7f0900c7;
		public static int function = 0x7f0900e6;
		public static int gateway = 0x7f0900e7;
		public static int glenair_cable_checkbox = 0x7f0900ea;
		public static int glenair_cable_layout = 0x7f0900eb;
		public static int hardware_address = 0x7f0900f3;
		public static int ignoreConfiguration = 0x7f090101;
		public static int interface_image = 0x7f090109;
		public static int interface_name = 0x7f09010a;
		public static int interface_radio_group = 0x7f09010b;
		public static int ip_address = 0x7f09010e;
		public static int item_more_button = 0x7f090110;
		public static int known_device_checkbox = 0x7f090114;
		public static int known_device_layout = 0x7f090115;
		public static int log_text = 0x7f090120;
		public static int macHack148C = 0x7f090122;
		public static int macHackArc4 = 0x7f090123;
		public static int macHackMPU5 = 0x7f090124;
		public static int macHackTW = 0x7f090125;
		public static int menu_configuration = 0x7f090140;
		public static int menu_delete_configuration = 0x7f090141;
		public static int menu_disable_interface = 0x7f090142;
		public static int menu_test_network = 0x7f090143;
		public static int menu_view_info = 0x7f090144;
		public static int name = 0x7f09016a;
		public static int netmask = 0x7f090175;
		public static int ok_button = 0x7f090182;
		public static int onboot = 0x7f090185;
		public static int ping_button = 0x7f0901a8;
		public static int ping_results = 0x7f0901a9;
		public static int port = 0x7f0901aa;
		public static int profileConfiguration = 0x7f0901ae;
		public static int profiles = 0x7f0901af;
		public static int quickAddress = 0x7f0901b3;
		public static int quickDefaultRoute = 0x7f0901b4;
		public static int quickNetmask = 0x7f0901b5;
		public static int quit = 0x7f0901b6;
		public static int radio_group = 0x7f0901b8;
		public static int random_mac_checkbox = 0x7f0901b9;
		public static int random_mac_layout = 0x7f0901ba;
		public static int record_button = 0x7f0901bc;
		public static int redInterface = 0x7f0901be;
		public static int refresh = 0x7f0901bf;
		public static int refresh_button = 0x7f0901c0;
		public static int report_button = 0x7f0901c1;
		/**
		 * In the settings dialog, this checkbox's row (rndis_layout) can be hidden, and its saved
		 * value is also pushed straight to a detector.
		 */
		public static int rndis_checkbox = 0x7f0901c9;
		/**
		 * NetworkSettingsDialog sets this layout to VISIBLE or GONE depending on whether the
		 * reverse-tether detector has detected something.
		 */
		public static int rndis_layout = 0x7f0901ca;
		public static int scrollView1 = 0x7f0901d6;
		public static int scroll_view = 0x7f0901d7;
		public static int settings = 0x7f0901e6;
		public static int staticConfiguration = 0x7f090207;
		public static int staticConfigurationPanel = 0x7f090208;
		public static int staw_cr_checkbox = 0x7f09020b;
		public static int staw_cr_layout = 0x7f09020c;
		public static int tac_link_checkbox = 0x7f090213;
		public static int tac_link_layout = 0x7f090214;
		public static int textViewDetectionDevices = 0x7f09022b;
		public static int title_ll = 0x7f090238;
		public static int ultralink_checkbox = 0x7f09024a;
		public static int ultralink_layout = 0x7f09024b;
		public static int view_log = 0x7f090253;
		public static int view_report = 0x7f090255;
		public static int view_service_log = 0x7f090256;
		public static int warning = 0x7f09025f;
		public static int warningTakServices = 0x7f090260;
		public static int warning_badsu = 0x7f090261;

	}

	/**
	 * Layout identifiers used for inflation. Any view id that code looks up after inflating a
	 * layout must exist in that layout.
	 */
	public static final class LayoutResources {

		public static int configure_network = 0x7f0c001c;
		public static int discover = 0x7f0c002d;
		public static int interface_configure = 0x7f0c0030;
		public static int item_main = 0x7f0c0031;
		public static int log_layout = 0x7f0c0032;
		public static int main = 0x7f0c003e;
		public static int main_quick_configure = 0x7f0c003f;
		public static int progress_layout = 0x7f0c0074;
		public static int quick_configure = 0x7f0c0075;
		/**
		 * Inflated by NetworkSettingsDialog.show(); it must contain every checkbox and layout id
		 * that method looks up, or the casts there get null views.
		 */
		public static int settings_editor = 0x7f0c0079;
		public static int test_layout = 0x7f0c007b;

	}

	/**
	 * Menu identifiers, kept separate from the IdResources entries such as menu_configuration that
	 * name individual items.
	 */
	public static final class MenuResources {

		public static int action_menu = 0x7f0e0000;
		public static int network_discovery = 0x7f0e0001;

	}

	/**
	 * String identifiers. Some names begin with an underscore followed by digits; they are
	 * ordinary identifiers and sort ahead of the letter-initial names.
	 */
	public static final class StringResources {

		public static int _01_02_03_04_05_06 = 0x7f100000;
		public static int _192_168_0_128 = 0x7f100001;
		public static int _255_255_255_0 = 0x7f100002;
		public static int _8_8_8_8 = 0x7f100003;
		public static int about = 0x7f10001f;
		public static int action_settings = 0x7f100020;
		public static int address = 0x7f100021;
		public static int advanced_setting_please_use_with_caution = 0x7f100022;
		public static int app_desc = 0x7f100024;
		public static int app_name = 0x7f100025;
		public static int arc4 = 0x7f100027;
		public static int are_you_sure_delete = 0x7f100028;
		public static int bdat_hardware = 0x7f100029;
		public static int black = 0x7f10002a;
		public static int cancel = 0x7f10003d;
		public static int cellular_and_wifi_control = 0x7f10003e;
		public static int close = 0x7f100043;
		public static int colon = 0x7f100044;
		public static int configuration = 0x7f100045;
		public static int configure_163_167 = 0x7f100046;
		public static int configure_network = 0x7f100047;
		public static int configured_devices = 0x7f100048;
		public static int confirm_delete = 0x7f100049;
		public static int cot_bidirectional_cot_input_cot_output_tactical_rover_enhanced_tre_rover_6 = 0x7f10004a;
		public static int create_default_route = 0x7f10004b;
		public static int data = 0x7f10004c;
		public static int delete_configuration = 0x7f10004d;
		public static int detecting_devices = 0x7f10004e;
		public static int dhcp_address = 0x7f10004f;
		public static int disabled = 0x7f100050;
		public static int disabled_interface = 0x7f100051;
		public static int dismiss = 0x7f100052;
		public static int distribution = 0x7f100053;
		public static int dns_address_0_0_0_0_or_blank_for_default = 0x7f100054;
		public static int edit = 0x7f100055;
		public static int enable = 0x7f100056;
		public static int enable_disable_interface = 0x7f100057;
		public static int enabled = 0x7f100058;
		public static int enabled_interface = 0x7f100059;
		public static int eth0 = 0x7f10005c;
		public static int eth0_01_02_03_04_05_06 = 0x7f10005d;
		public static int failed_to_ping_s = 0x7f100061;
		public static int file_system_changes = 0x7f100062;
		public static int gateway_0_0_0_0_or_blank_for_no_gateway = 0x7f100063;
		public static int glenair_cable = 0x7f100064;
		public static int harris_163_167_detected_dhcp_default = 0x7f100065;
		public static int i_understand = 0x7f100067;
		public static int ignore = 0x7f100069;
		public static int info = 0x7f10006a;
		public static int interface_status = 0x7f10006b;
		public static int known_devices = 0x7f10006d;
		public static int log_text = 0x7f10006e;
		public static int mpu5 = 0x7f10009d;
		public static int name = 0x7f1000e6;
		public static int netmask = 0x7f1000e9;
		public static int network_engineering_report_advanced = 0x7f1000ea;
		public static int network_function = 0x7f1000eb;
		public static int network_interface = 0x7f1000ec;
		public static int network_monitor_log = 0x7f1000ed;
		public static int network_monitor_s = 0x7f1000ee;
		public static int network_name = 0x7f1000ef;
		public static int network_report = 0x7f1000f0;
		public static int new_radio_discovery = 0x7f1000f1;
		public static int no_devices_found = 0x7f1000f2;
		public static int not_detected = 0x7f1000f3;
		public static int notice = 0x7f1000f4;
		public static int ok = 0x7f1000f5;
		public static int optional = 0x7f1000f6;
		public static int permission_warning = 0x7f1000fc;
		public static int permit_manually = 0x7f1000fd;
		public static int ping = 0x7f1000fe;
		public static int pinging = 0x7f1000ff;
		public static int port = 0x7f100100;
		public static int power_cycle_unconfigure_fix_n_radio_specific = 0x7f100101;
		public static int prc148c = 0x7f100102;
		public static int profiles = 0x7f100103;
		public static int quit_monitoring = 0x7f100104;
		public static int radio = 0x7f100105;
		public static int radio_name = 0x7f100106;
		public static int random_mac = 0x7f100107;
		public static int rationale_file_system = 0x7f100108;
		public static int record = 0x7f100109;
		public static int red = 0x7f10010a;
		public static int refresh = 0x7f10010b;
		public static int reverse_tether = 0x7f10010c;
		public static int route = 0x7f10010d;
		/**
		 * Used as the positive button label in the settings dialog; AlertDialog.Builder accepts
		 * the int directly and resolves the text itself.
		 */
		public static int save = 0x7f10010e;
		public static int select_new_network_device = 0x7f100113;
		public static int settings = 0x7f100114;
		public static int show_eula = 0x7f100115;
		public static int some_ping_results = 0x7f100118;
		public static int start_on_boot = 0x7f100119;
		public static int static_address = 0x7f10011a;
		public static int static_configuration = 0x7f10011b;
		public static int staw_cr = 0x7f10011d;
		public static int taclink = 0x7f10011e;
		public static int target_address = 0x7f10011f;
		public static int test_network = 0x7f100120;
		public static int test_network_string = 0x7f100121;
		public static int trimble_gps = 0x7f100122;
		public static int tw = 0x7f100123;
		public static int ultralink = 0x7f100124;
		public static int unconfigure_stop = 0x7f100125;
		public static int unconfigured_devices = 0x7f100126;
		public static int updating = 0x7f100127;
		public static int view_edit_configuration = 0x7f100128;
		public static int view_log = 0x7f100129;
		public static int view_service_log = 0x7f10012a;
		public static int warning = 0x7f10012b;
		public static int warning_badsu = 0x7f10012c;
		public static int x25bc = 0x7f10012d;

	}

	/**
	 * Style identifiers. The names beginning with a capital letter sort, and number, ahead of the
	 * lowercase ones.
	 */
	public static final class StyleResources {

		public static int AppBaseTheme = 0x7f11000b;
		public static int AppTheme = 0x7f11000c;
		public static int Divider = 0x7f110130;
		public static int IPEditText = 0x7f110131;
		public static int dark_button = 0x7f1105ed;
		public static int gray_block = 0x7f1105ee;

	}
}
