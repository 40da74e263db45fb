/*
 * Runs the main activity under Robolectric against the real MonitorService and the SamService
 * binding. It covers the startup permission and file-access flow, the sorted device list, each
 * card's popup menu, the options menu and start on boot. screen writes a saved config, grants
 * permissions, binds, starts the service and launches the activity, so the list reflects those
 * devices. send fakes the service's list and status broadcasts, row renders an adapter view
 * directly, and pick, click and menu act as a user would, each draining the main looper
 * afterwards.
 */
package com.ralvaza.networkmonitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvaza.samservices.SamService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import net.dalvovio.NetInterface;
import net.dalvovio.NetInterfaceUtils;
import net.dalvovio.NetworkDevice;
import net.dalvovio.NetworkDevice.AddressMode;
import network.NetworkDeviceManager;
import status.NetworkStatus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before public void setUp() {
        Host.reset();
        Host.mountStorage(tmp.getRoot());
    }

    // ---- helpers shared with DialogsTest ----
    static String eth0() throws Exception {
        // MAC of the eth0 interface present in the test environment.
        return NetInterfaceUtils.getMacAddress(NetInterface.byName("eth0"));
    }

    static NetworkDevice dev(String mac, String name, AddressMode mode, String ip, String iface, NetworkStatus st) {
        // Every device here has COT_BOTH, a /24 netmask and no gateway; interface name and status
        // are set after construction.
        NetworkDevice d = new NetworkDevice(mac, name, new NetworkDevice.CotType[]{NetworkDevice.CotType.COT_BOTH}, mode, ip, "255.255.255.0", null, false);
        d.interfaceName = iface;
        d.status = st;
        return d;
    }

    /** Saves the devices as a user did earlier, then starts the service and the screen. */
    static NetworkMonitor screen(NetworkDevice... saved) throws Exception {
        StringBuilder json = new StringBuilder("//saved\n[");
        // json.length() > 9 only once an entry follows the 9 characters of //saved\n[, so commas
        // go only between entries.
        for (NetworkDevice d : saved) json.append(json.length() > 9 ? "," : "").append(d.toJson(true));
        // Written before the service starts so that its load on create reads these devices.
        Files.write(new File(Host.app().getExternalFilesDir(null), "network.jsonc").toPath(), (json + "]").getBytes());
        Host.grantPermissions();
        Host.bindSamServices();
        Host.startService();
        return Host.launch(new Intent(Host.app(), NetworkMonitor.class)).get();
    }

    static void send(String action, NetworkDevice... ds) {
        String[] json = new String[ds.length];
        for (int i = 0; i < ds.length; i++) json[i] = ds[i].toJson(false).toString();
        // Each device travels as one JSON string in networks_json, the extra the screen reads for
        // list and status updates.
        Host.app().sendBroadcast(new Intent(action).putExtra("networks_json", json));
        Host.idle();
    }

    static ListView list(NetworkMonitor m) {
        return m.findViewById(R.id.configured_device_list);
    }

    static View row(NetworkMonitor m, int i) {
        // Builds the view for position i afresh from the adapter, so it shows the adapter's
        // current data without a layout pass.
        return list(m).getAdapter().getView(i, null, list(m));
    }

    static String text(View v, int id) {
        return String.valueOf(((TextView) v.findViewById(id)).getText());
    }

    /** Taps the card of row i and picks the item of its popup menu. */
    static void pick(NetworkMonitor m, int i, int item) {
        row(m, i).findViewById(R.id.card_view).performClick();
        // The card click opens a popup whose list holds MenuItems, matched here by id rather than
        // by position.
        ListView menu = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        for (int p = 0; p < menu.getCount(); p++) {
            if (((android.view.MenuItem) menu.getItemAtPosition(p)).getItemId() == item) {
                menu.performItemClick(null, p, p);
                Host.idle();
                return;
            }
        }
        fail("no menu item " + item);
    }

    /** Answers the permission request as the system's dialog does: every permission gets result, except one. */
    static void answer(NetworkMonitor m, ShadowActivity.PermissionsRequest r, int result, String except) {
        int[] results = new int[r.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = r.requestedPermissions[i].equals(except) ? -1 - result : result;
        // The permission request is delivered as a started activity; answering it with -1,
        // RESULT_OK, plus names and results reaches the activity's permission callback.
        Intent request = shadowOf(m).getNextStartedActivityForResult().intent;
        shadowOf(m).receiveResult(request, -1, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        Host.idle();
    }

    static void allFilesAccess(int mode) {
        // Sets the all-files-access app op for this uid and package; MODE_ALLOWED or MODE_ERRORED
        // decides whether the screen asks for it.
        Host.app().getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), Host.app().getPackageName(), mode);
    }

    /** The back key pops the dialog fragment, as Activity.onBackPressed does (Robolectric's shadow only finishes). */
    static void back(NetworkMonitor m) {
        // Fails when no dialog fragment was on the back stack to pop.
        assertTrue(m.getFragmentManager().popBackStackImmediate());
        Host.idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static Menu options(NetworkMonitor m) {
        // A fresh MenuBuilder per call, so checked states come from the activity's current
        // preferences.
        Menu menu = new androidx.appcompat.view.menu.MenuBuilder(m);
        assertTrue(m.onCreateOptionsMenu(menu));
        return menu;
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        Host.idle();
    }

    /** Opens the options menu and picks the item, as a user does. */
    static void menu(NetworkMonitor m, int id) {
        m.onOptionsItemSelected(options(m).findItem(id));
        Host.idle();
    }

    // ---- 1. start ----
    @Test public void deniedPermissionsAreAskedThreeTimesThenSettingsDialog() {
        // No permission has been granted, so the screen starts by requesting them.
        NetworkMonitor m = Host.launch(new Intent(Host.app(), NetworkMonitor.class)).get();
        ShadowActivity.PermissionsRequest last = null;
        // Three rounds: each denial must bring a new request and still no dialog.
        for (int k = 0; k < 3; k++) {
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            ShadowActivity.PermissionsRequest r = shadowOf(m).getLastRequestedPermission();
            assertNotSame(last, r);
            last = r;
            answer(m, r, PackageManager.PERMISSION_DENIED, null);
        }
        // After the third denial no fourth request is made; the same request object stays last and
        // the settings dialog shows.
        assertSame(last, shadowOf(m).getLastRequestedPermission());
        assertEquals(m.getString(R.string.permission_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(m).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.ralvaza.networkmonitor", settings.getDataString());
        // Accepting opens the app's details settings and finishes, so the device list was never
        // set up.
        assertTrue(m.isFinishing());
        assertNull(m.findViewById(R.id.configured_device_list));
    }

    @Test public void storageAndNotificationPermissionsDoNotBlockOnSdk35() {
        // Android 13+ with target 34: storage permissions are not checked, a denied notification
        // permission does not block
        String[] withoutStorage = Arrays.stream(Host.PERMISSIONS).filter(p -> !p.contains("_EXTERNAL_STORAGE") || p.contains("MANAGE")).toArray(String[]::new);
        shadowOf(Host.app()).grantPermissions(withoutStorage);
        NetworkMonitor m = Host.launch(new Intent(Host.app(), NetworkMonitor.class)).get();
        assertNull(shadowOf(m).getLastRequestedPermission());
        assertNotNull(m.findViewById(R.id.configured_device_list));

        // Reset before the second launch; POST_NOTIFICATIONS is then denied so that launch asks
        // for it.
        Host.reset();
        shadowOf(Host.app()).denyPermissions("android.permission.POST_NOTIFICATIONS");
        m = Host.launch(new Intent(Host.app(), NetworkMonitor.class)).get();
        // Every other permission is granted and notifications denied, yet the list still shows.
        answer(m, shadowOf(m).getLastRequestedPermission(), PackageManager.PERMISSION_GRANTED, "android.permission.POST_NOTIFICATIONS");
        assertNotNull(m.findViewById(R.id.configured_device_list));
    }

    @Test public void startAsksForFileAccessThenShowsWarningsLogsVersionAndStartsService() {
        Host.grantPermissions();
        // All-files access is errored, so the screen shows the file-system dialog instead of its
        // list.
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        ActivityController<NetworkMonitor> c = Host.launch(new Intent(Host.app(), NetworkMonitor.class));
        NetworkMonitor m = c.get();
        assertNull(m.findViewById(R.id.configured_device_list));
        assertEquals(m.getString(R.string.file_system_changes), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult access = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, access.intent.getAction());

        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        // The settings activity returns with access now allowed, so startup carries on.
        shadowOf(m).receiveResult(access.intent, 0, null);
        Host.idle();
        // This launch has no SamService binding, and all three warnings are visible.
        for (int id : new int[]{R.id.warning, R.id.warningTakServices, R.id.warning_badsu})
            assertEquals(View.VISIBLE, m.findViewById(id).getVisibility());
        assertTrue(m.logBuffer.toString().startsWith("Network Monitor Version: 7.8.4 (24d9060)\n"));
        // then the battery exemption; its answer starts the service
        ShadowActivity.IntentForResult battery = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(NetworkMonitor.ACTION_IGNORE_BATTERY_OPTIMIZATIONS, battery.intent.getAction());
        shadowOf(m).receiveResult(battery.intent, 0, null);
        assertEquals(MonitorService.class.getName(), shadowOf(m).getNextStartedService().getComponent().getClassName());

        // with the helper app installed, no warnings
        Host.reset();
        // With the binding in place this launch shows none of the three warnings.
        Host.bindSamServices();
        m = Host.launch(new Intent(Host.app(), NetworkMonitor.class)).get();
        for (int id : new int[]{R.id.warning, R.id.warningTakServices, R.id.warning_badsu})
            assertEquals(View.GONE, m.findViewById(id).getVisibility());
    }

    // ---- 2. device list ----
    @Test public void broadcastsFillListSortedWithStatusLook() throws Exception {
        NetworkMonitor m = screen();
        // Sent without idle; the next send drains it together with the list.
        Host.app().sendBroadcast(new Intent("com.ralvaza.wfm.status").putExtra("status", 1));
        NetworkDevice zeta = dev("02:00:00:00:00:01", "zeta", AddressMode.STATIC, "10.0.0.2", "eth7", NetworkStatus.Active);
        NetworkDevice alpha = dev("02:00:00:00:00:02", "Alpha", AddressMode.STATIC, "10.0.0.3", null, NetworkStatus.Error);
        // Given out of order; rows come back sorted by name without regard to case: Alpha, beta,
        // cellular, wifi, zeta.
        send(NetworkMonitor.ACTION_NETWORK_LIST, zeta, dev("02:77:6C:61:6E:30", "wifi", AddressMode.NONE, "", null, NetworkStatus.Unmanaged),
                alpha, dev("02:43:65:6C:6C:30", "cellular", AddressMode.NONE, null, "rmnet0", NetworkStatus.Unmanaged),
                dev("02:00:00:00:00:04", "beta", AddressMode.DHCP, null, "eth8", NetworkStatus.Unconfigured));
        // Each row reads name, status, IP and hardware address, the last prefixed with (iface)
        // when an interface name is set; DHCP and NONE rows show an empty IP.
        String[] want = {"Alpha|Error|10.0.0.3|02:00:00:00:00:02", "beta|Unconfigured||(eth8)02:00:00:00:00:04",
                "cellular|Unmanaged||(rmnet0)02:43:65:6C:6C:30", "wifi|Unmanaged||02:77:6C:61:6E:30", "zeta|Active|10.0.0.2|(eth7)02:00:00:00:00:01"};
        // The two Unmanaged rows differ: cellular, with interface rmnet0, is gray with the
        // inactive icon, and wifi, with none, green with the plain network icon.
        int[] icons = {R.drawable.networkinactive, R.drawable.networkfound, R.drawable.networkinactive, R.drawable.network, R.drawable.networkconfigured};
        int[] colours = {m.getColor(R.color.atakRed), Color.YELLOW, Color.LTGRAY, Color.GREEN, Color.GREEN};
        assertEquals(5, list(m).getCount());
        for (int i = 0; i < 5; i++) {
            View row = row(m, i);
            assertEquals(want[i], text(row, R.id.name) + "|" + text(row, R.id.interface_name) + "|" + text(row, R.id.ip_address) + "|" + text(row, R.id.hardware_address));
            ImageView icon = row.findViewById(R.id.interface_image);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(colours[i], ((PorterDuffColorFilter) icon.getColorFilter()).getColor());
            // The card border carries the same colour filter as the icon.
            assertEquals(colours[i], ((PorterDuffColorFilter) row.findViewById(R.id.card_border).getBackground().getColorFilter()).getColor());
        }

        // a status change may list a device without a name: it goes last, and its card opens its menu
        send(NetworkMonitor.ACTION_STATUS_CHANGED, zeta, dev("02:00:00:00:00:03", null, AddressMode.NONE, null, null, NetworkStatus.Unmanaged), alpha);
        // STATUS_CHANGED replaces the whole list, and the nameless device sorts after the named
        // ones.
        assertEquals(3, list(m).getCount());
        assertEquals("Alpha", text(row(m, 0), R.id.name));
        assertEquals("zeta", text(row(m, 1), R.id.name));
        assertEquals("02:00:00:00:00:03", text(row(m, 2), R.id.hardware_address));
        pick(m, 2, R.id.menu_view_info);
        // The details title shows the missing name as the text null.
        assertEquals("null Details", shadowOf(dialog()).getTitle().toString());
    }

    static NetworkDevice radio() throws Exception {
        return dev(eth0(), "Radio", AddressMode.STATIC, "10.9.9.9", "eth0", NetworkStatus.Unconfigured);
    }

    static NetworkDevice gadget() {
        return dev("02:00:00:00:00:0B", "Gadget", AddressMode.NONE, null, null, NetworkStatus.NotPresent);
    }

    // ---- 3. a card's menu ----
    @Test public void cardMenuDetailsTestConfigureDisableEnableDelete() throws Exception {
        String mac = eth0();
        NetworkMonitor m = screen(radio(), gadget());
        // Gadget sorts before Radio, so Radio is row 1.
        assertEquals("Radio", text(row(m, 1), R.id.name));
        pick(m, 1, R.id.menu_view_info);
        assertEquals("Radio Details", shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("MAC address: " + mac));

        pick(m, 1, R.id.menu_test_network);
        // The test dialog fragment is found by tag with Radio as target; back pops it before the
        // next pick.
        assertEquals("Radio", ((NetworkTestDialog) m.getFragmentManager().findFragmentByTag("TestDialog")).target.name);
        back(m);
        pick(m, 1, R.id.menu_configuration);
        assertEquals("Radio", ((EditNetworkDialog) m.getFragmentManager().findFragmentByTag("ConfigDialog")).network.name);
        back(m);
        // For Gadget in row 0, configuration opens the quick-configure alert rather than the edit
        // dialog, and cancelling clears its static field.
        pick(m, 0, R.id.menu_configuration);
        assertTrue(QuickConfigureAlert.dialog.isShowing());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertNull(QuickConfigureAlert.dialog);

        // The same item toggles: first it disables with link down, then it enables with link up.
        pick(m, 1, R.id.menu_disable_interface);
        assertEquals("disabling: Radio", ShadowToast.getTextOfLatestToast());
        assertTrue(SamService.commands.contains("ip link set dev eth0 down"));
        assertTrue(NetworkDeviceManager.findDeviceByMac(mac).isDisabled());
        // A disabled row shows Disabled in the status column.
        assertEquals("Disabled", text(row(m, 1), R.id.interface_name));
        pick(m, 1, R.id.menu_disable_interface);
        assertEquals("enabling: Radio", ShadowToast.getTextOfLatestToast());
        assertTrue(SamService.commands.contains("ip link set dev eth0 up"));
        assertFalse(NetworkDeviceManager.findDeviceByMac(mac).isDisabled());

        pick(m, 0, R.id.menu_delete_configuration);
        assertEquals(m.getString(R.string.are_you_sure_delete), shadowOf(dialog()).getMessage().toString());
        // Confirming removes Gadget from the manager and from the list.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Network Successfully removed", ShadowToast.getTextOfLatestToast());
        assertNull(NetworkDeviceManager.findDeviceByMac("02:00:00:00:00:0B"));
        assertEquals(1, list(m).getCount());
        assertEquals("Radio", text(row(m, 0), R.id.name));
    }

    // ---- 8. options menu ----
    @Test public void clearRemovesEveryDeviceTurnsBootOffStopsServiceAndCloses() throws Exception {
        NetworkMonitor m = screen(radio(), gadget());
        assertEquals(2, NetworkDeviceManager.snapshotDevices().size());
        menu(m, R.id.clear);
        assertTrue(NetworkDeviceManager.snapshotDevices().isEmpty());
        // Reloading from the file shows that clear also emptied the saved config, not just memory.
        NetworkDeviceManager.loadConfig();
        assertTrue(NetworkDeviceManager.snapshotDevices().isEmpty());
        // The default passed is true, so false proves clear wrote the preference.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(m).getBoolean("onboot", true));
        assertEquals(MonitorService.class.getName(), shadowOf(m).getNextStoppedService().getComponent().getClassName());
        assertTrue(m.isFinishing());
    }

    @Test public void startOnBootTogglesAndQuitStopsService() throws Exception {
        NetworkMonitor m = screen();
        Menu options = options(m);
        // Start on boot is checked when never set.
        assertTrue(options.findItem(R.id.onboot).isChecked());
        m.onOptionsItemSelected(options.findItem(R.id.onboot));
        assertFalse(options.findItem(R.id.onboot).isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(m).getBoolean("onboot", true));
        m.onOptionsItemSelected(options.findItem(R.id.onboot));
        // A newly built menu reads the stored preference back as checked.
        assertTrue(options(m).findItem(R.id.onboot).isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(m).getBoolean("onboot", false));
        menu(m, R.id.quit);
        assertEquals(MonitorService.class.getName(), shadowOf(m).getNextStoppedService().getComponent().getClassName());
        assertTrue(m.isFinishing());
    }

    /** The log dialog's text; Save writes it to the file under the storage path. */
    static String logDialogSaved(String file) throws Exception {
        // The text is read before Save, which writes it with a trailing newline.
        String shown = text(shadowOf(dialog()).getView(), R.id.log_text);
        File saved = new File(NetworkMonitor.getStoragePath(), file);
        // The directory is created so Save can write there.
        saved.getParentFile().mkdirs();
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("wrote " + saved, ShadowToast.getTextOfLatestToast());
        assertEquals(shown + "\n", new String(Files.readAllBytes(saved.toPath())));
        saved.delete();
        return shown;
    }

    @Test public void viewLogAndServiceLogAndSaveThem() throws Exception {
        NetworkMonitor m = screen();
        menu(m, R.id.view_log);
        // The screen's own log starts with the version line followed by the device model.
        assertTrue(logDialogSaved("nmlog.txt").startsWith("Network Monitor Version: 7.8.4 (24d9060)\nDevice Model: "));
        MonitorService.logMessage("service line");
        menu(m, R.id.view_service_log);
        String log = logDialogSaved("nmservicelog.txt");
        assertEquals(MonitorService.logBuilder.toString(), log);
        assertTrue(log.endsWith("service line\n"));
    }

    @Test public void aboutShowsVersionAndEula() throws Exception {
        NetworkMonitor m = screen();
        menu(m, R.id.about);
        assertEquals("Network Monitor 7.8.4 (24d9060)", shadowOf(dialog()).getTitle().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(m.getString(R.string.notice), shadowOf(dialog()).getTitle().toString());
        // The EULA dialog's view is a WebView loading the bundled asset.
        WebView eula = (WebView) shadowOf(dialog()).getView();
        assertEquals("file:///android_asset/eula.html", shadowOf(eula).getLastLoadedUrl());
        assertTrue(new String(m.getAssets().open("eula.html").readAllBytes()).contains("<html"));
    }

    @Test public void refreshMenuAndButtonAskTheServiceAgain() throws Exception {
        NetworkMonitor m = screen(radio());
        NetworkDevice ghost = gadget();
        // A broadcast list replaces the rows with Gadget; refresh asks the service, which answers
        // with the saved Radio.
        send(NetworkMonitor.ACTION_NETWORK_LIST, ghost);
        assertEquals("Gadget", text(row(m, 0), R.id.name));
        menu(m, R.id.refresh);
        assertEquals("Radio", text(row(m, 0), R.id.name));
        send(NetworkMonitor.ACTION_NETWORK_LIST, ghost);
        m.findViewById(R.id.refresh_button).performClick();
        Host.idle();
        assertEquals("Radio", text(row(m, 0), R.id.name));
        assertEquals(1, list(m).getCount());
        // a wifi change refreshes too, also after the screen was stopped and started again
        m.onStop();
        m.onStart();
        Host.idle();
        send(NetworkMonitor.ACTION_NETWORK_LIST, ghost);
        Host.app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Radio", text(row(m, 0), R.id.name));
    }

    @Test public void reportListsCommandsUsbInterfacesAndScanAndSaves() throws Exception {
        String mac = eth0();
        NetworkMonitor m = screen(radio());
        menu(m, R.id.view_report);
        String report = shadowOf(dialog()).getMessage().toString();
        // Each search starts at the previous match, so the parts must appear in this order, and
        // the check at > 0 also rejects a match at the very start.
        int at = 0;
        for (String part : new String[]{"Network Monitor Version: 7.8.4 (24d9060) 1783025518", "----- executing: ip route ------",
                "----- executing: ip rule ------", "----- executing: ip route show table usb0 ------", "----- executing: ip addr list ------",
                "------ Attached Devices Using Android calls", "------ Attached Devices Using NetworkUsbMapGenerator calls", "key: " + mac,
                "------ Current Network Devices (java)", "eth0 current address: " + NetInterfaceUtils.getIpv4ByMac(mac) + " mac: " + mac
                + " up: true configuration: Radio [" + mac + "] STATIC 10.9.9.9", "------ last uevent scan via the NetworkUsbMapGenerator"}) {
            at = report.indexOf(part, at);
            assertTrue(part, at > 0);
        }
        File dir = new File(NetworkMonitor.getStoragePath());
        dir.mkdirs();
        click(AlertDialog.BUTTON_POSITIVE);
        // One file named networkinfo_*.txt must exist after saving, holding the report plus a
        // newline.
        File[] saved = dir.listFiles((d, n) -> n.startsWith("networkinfo_") && n.endsWith(".txt"));
        assertEquals(1, saved.length);
        assertEquals(report + "\n", new String(Files.readAllBytes(saved[0].toPath())));
        saved[0].delete();
    }

    // ---- 9. boot ----
    static NetworkMonitor boot() {
        // Clears started services so serviceStarted sees only those from this boot.
        shadowOf(Host.app()).clearStartedServices();
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        // The boot receiver starts the activity with onBootStartup set to the string true.
        Intent start = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("true", start.getStringExtra("onBootStartup"));
        return Host.launch(start).get();
    }

    static boolean serviceStarted(NetworkMonitor m) {
        return shadowOf(m).getAllStartedServices().stream().anyMatch(i -> i.getComponent().getClassName().equals(MonitorService.class.getName()));
    }

    @Test public void bootStartsServiceAndStepsBackOrClosesWhenOff() {
        Host.grantPermissions();
        Host.bindSamServices();
        NetworkMonitor m = boot();
        assertTrue(serviceStarted(m));
        assertTrue(m.isFinishing());
        // The activity removes onBootStartup from its intent once it has handled it.
        assertNull(m.getIntent().getStringExtra("onBootStartup"));

        // commit writes synchronously, so the next boot reads onboot as false.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("onboot", false).commit();
        m = boot();
        assertFalse(serviceStarted(m));
        assertTrue(m.isFinishing());
        // a manual start with start-on-boot off says so, and starts the service
        shadowOf(Host.app()).clearStartedServices();
        // A manual launch with start on boot off shows the toast, starts the service and stays
        // open.
        m = Host.launch(new Intent(Host.app(), NetworkMonitor.class)).get();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Network Monitor is not set to start on bootup."));
        assertTrue(serviceStarted(m));
        assertFalse(m.isFinishing());
    }
}
