/*
 * Dialog fragment that edits one network device's name, functions and address settings, then sends
 * the result as a new NetworkDevice through NetworkMonitor.sendAddBroadcast. onCreateView fills
 * the address-mode spinner according to DHCP support, calls populateFields to copy the device into
 * the widgets, and only afterwards attaches the listeners that set the modified flag. On OK,
 * readDevice validates the form and builds a fresh device, using readStaticAddress or
 * applyNoAddress by spinner position. The functions list is the working copy of the device's
 * types, shared by populateFields, the functions popup and readDevice.
 */
package com.ralvaza.networkmonitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.build.FileUtils;

import org.jetbrains.annotations.NotNull;

import net.dalvovio.NetInterface;
import net.dalvovio.NetInterfaceUtils;
import net.dalvovio.NetworkDevice;
import net.dalvovio.NetworkDevice.AddressMode;
import net.dalvovio.NetworkDevice.CotType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("ValidFragment")
public class EditNetworkDialog extends DialogFragment {

	public static final String TAG = "EditNetworkDialog";

	/**
	 * Source device; its fields are read to fill the form, and its MAC, options and sequence carry
	 * over into the device built on OK.
	 */
	public final NetworkDevice network;
	/**
	 * Working set of functions; filled from the device in populateFields, replaced by the
	 * functions popup and required to be non-empty by readDevice.
	 */
	public final ArrayList<CotType> functions = new ArrayList<>();

	/**
	 * Decides both which spinner entries exist and how spinner positions map to address modes, in
	 * populateFields and readDevice alike.
	 */
	public boolean dhcpSupported;
	/**
	 * Becomes true on any typing, checkbox click or functions change; reset at the start of each
	 * onCreateView.
	 */
	public boolean modified;

	public EditNetworkDialog(NetworkDevice network) {
		// logs the call stack the dialog is created from
		android.util.Log.d(TAG, "Error", new Throwable());
		this.network = network;
	}

	private void showError(String message) {
		// Logged under its own tag as well as shown briefly to the user; each validation failure
		// in readDevice and readStaticAddress goes through here.
		android.util.Log.e("END", message);
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	public final TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable arg0) {
			modified = true;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
		                              int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
		                          int count) {}
	};

	public final View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			modified = true;
		}
	};

	/**
	 * Toggles rather than shows the soft keyboard, so calling it while the keyboard is already
	 * open would close it.
	 */
	public final void toggleKeyboard() {
		Activity activity = this.getActivity();
		if (activity != null) {
			InputMethodManager mgr =
					(InputMethodManager) activity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (mgr != null)
				mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
	                         Bundle savedInstanceState) {

		modified = false;

		final View root =
				inflater.inflate(R.layout.configure_network, container,
						false);
		// Read before the spinner is filled, because the entries and the position-to-mode mapping
		// both depend on it.
		dhcpSupported =
				FileUtils.isDhcpSupported(root.getContext());

		final Spinner addressConfiguration =
				root.findViewById(R.id.address_configuration);
		String[] addressTypes;
		if (!dhcpSupported) {
			addressTypes =
					getResources().getStringArray(R.array.address_types_no_dhcp);
		} else {
			addressTypes =
					getResources().getStringArray(R.array.address_types);
		}

		ArrayAdapter<String> addressTypesAdapter =
				new ArrayAdapter<>(root.getContext(),
						android.R.layout.simple_spinner_dropdown_item,
						addressTypes);
		addressConfiguration.setAdapter(addressTypesAdapter);

		// Runs before the text watchers and click listener are attached below, so loading the
		// device's values does not mark the dialog as modified.
		populateFields(root);

		Button okButton = root.findViewById(R.id.ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Activity activity = getActivity();
				if (activity == null)
					return;
				InputMethodManager mgr =
						(InputMethodManager) activity.getApplication()
								.getSystemService(
										Context.INPUT_METHOD_SERVICE);
				View v = getView();
				if (v == null)
					return;
				// Hides the keyboard before validation, so a toast from readDevice is not covered
				// by it.
				mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
				NetworkDevice readNetwork = readDevice();
				// A null result means validation failed and an error was already shown; the dialog
				// stays open for correction.
				if (readNetwork == null)
					return;
				// At most one known prefix is stripped, then the prefix of the first checked box
				// (in the order MPU5, TW, 148C, ARC4) is added. Example: name "TW radio" with only
				// the MPU5 box checked becomes "MPU5 radio"; with no box checked it becomes
				// "radio".
				String networkName = readNetwork.name;
				// check if the device has a mac hack already
				if (networkName.startsWith("MPU5 ")) {
					networkName = networkName.substring("MPU5 ".length());
				} else if (networkName.startsWith("TW ")) {
					networkName = networkName.substring("TW ".length());
				} else if (networkName.startsWith("TrellisWare-Enabled ")) {
					networkName = networkName.substring("TrellisWare-Enabled ".length());
				} else if (networkName.startsWith("ARC4 ")) {
					networkName = networkName.substring("ARC4 ".length());
				}

				CheckBox macHackMPU5 = v.findViewById(R.id.macHackMPU5);
				if (macHackMPU5.isChecked()) {
					readNetwork.name = "MPU5 " + networkName;
				} else {
					CheckBox macHackTW = v.findViewById(R.id.macHackTW);
					if (macHackTW.isChecked()) {
						readNetwork.name = "TW " + networkName;
					} else {
						CheckBox macHack148C = v.findViewById(R.id.macHack148C);
						if (macHack148C.isChecked()) {
							readNetwork.name = "TrellisWare-Enabled " + networkName;
						} else {
							CheckBox macHackArc4 = v.findViewById(R.id.macHackArc4);
							if (macHackArc4.isChecked()) {
								readNetwork.name = "ARC4 " + networkName;
							} else {
								readNetwork.name = networkName;
							}
						}
					}
				}
				// readDevice builds a new device that lacks these, so they are copied from the
				// original to keep them across the edit.
				readNetwork.options = network.options;
				readNetwork.sequence = network.sequence;
				NetworkMonitor.sendAddBroadcast(readNetwork);
				dismiss();
			}
		});

		View cancelButton = root.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		Button editButton = root.findViewById(R.id.edit_button);
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Index 0, 1 and 2 line up with the three labels below and with COT_BOTH, ISRV_SIR
				// and POCKET_DDL in the OK handler; the initial ticks come from the key prefix of
				// each type in functions.
				final boolean[] checked = {false, false, false};

				final String[] functionStrings =
						new String[]{"Full Network", "L3 Rover/SIR/TRE",
								"Pocket DDL"};

				for (CotType cotType : CotType.values()) {
					if (functions.contains(cotType)) {
						String strType = cotType.getKey();
						if (strType.startsWith("cot")) {
							checked[0] = true;
						} else if (strType.startsWith("isrv"))
							checked[1] = true;
						else if (strType.startsWith("pocket")) {
							checked[2] = true;
						}
					}
				}

				AlertDialog.Builder builder =
						new AlertDialog.Builder(getActivity());
				builder.setMultiChoiceItems(functionStrings, checked, new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// Only this local array changes while the popup is open; functions is
						// untouched unless OK is pressed.
						checked[which] = isChecked;
					}
				});

				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						modified = true;
						// Cleared and rebuilt, so unticking every box leaves functions empty and
						// readDevice will then reject the device.
						functions.clear();

						if (checked[0])
							functions.add(CotType.COT_BOTH);
						if (checked[1])
							functions.add(CotType.ISRV_SIR);
						if (checked[2])
							functions.add(CotType.POCKET_DDL);

						View v = getView();
						if (v == null)
							return;
						TextView functionText = v.findViewById(R.id.function);
						functionText.setText(describeFunctions(functions));
					}
				});

				Dialog dialog = builder.create();
				dialog.show();
			}
		});

		EditText addressText = root.findViewById(R.id.address);
		addressText.addTextChangedListener(textWatcher);
		EditText netmaskText = root.findViewById(R.id.netmask);
		netmaskText.addTextChangedListener(textWatcher);
		EditText gatewayText = root.findViewById(R.id.gateway);
		gatewayText.addTextChangedListener(textWatcher);
		EditText dnsText = root.findViewById(R.id.dns);
		dnsText.addTextChangedListener(textWatcher);
		View defaultRoute =
				root.findViewById(R.id.create_default_route);
		defaultRoute.setOnClickListener(clickListener);

		View macHackMPU5 = root.findViewById(R.id.macHackMPU5);
		macHackMPU5.setOnClickListener(clickListener);
		View macHackTW = root.findViewById(R.id.macHackTW);
		macHackTW.setOnClickListener(clickListener);
		View macHack148C = root.findViewById(R.id.macHack148C);
		macHack148C.setOnClickListener(clickListener);
		View macHackArc4 = root.findViewById(R.id.macHackArc4);
		macHackArc4.setOnClickListener(clickListener);

		addressConfiguration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
			                           int position, long id) {

				// With DHCP the positions are DHCP, static, none; without it, static, none. Only
				// the static choice shows the address fields, and the selection set in
				// populateFields decides the starting case.
				if (dhcpSupported) {
					if (position == 0) {
						hideAddressPanel(root);
					} else if (position == 1) {
						showAddressPanel(root);
					} else if (position == 2) {
						hideAddressPanelOnly(root);
					}
				} else {
					if (position == 0) {
						showAddressPanel(root);
					} else {
						hideAddressPanelOnly(root);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		final EditText name = root.findViewById(R.id.name);
		// Focus and keyboard are offered only for a device without a name, where typing one is the
		// first required step.
		if (name.getText().toString().isEmpty()) {
			Activity activity = this.getActivity();
			if (activity != null)
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						name.requestFocus();
						toggleKeyboard();
					}
				});
		}

		return root;
	}

	@Override
	@NotNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Asks for no title bar on the dialog's window, so only the inflated layout is shown.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	public final void populateFields(View v) {

		NetInterface iface =
				NetInterfaceUtils.getInterfaceFor(network);
		// Shows "ifaceName - MAC" when an interface is found, otherwise only the MAC.
		String interfaceType = iface == null ? network.macAddress : String.format("%s - %s", iface.getName(), network.macAddress);

		android.util.Log.d(TAG, "launching network configuration editor: " + network.name + " " + network.addressMode);

		// A device named "Reverse Tether" (any case) gets its name field disabled and its
		// configuration options hidden.
		boolean locked = network.name.equalsIgnoreCase("Reverse Tether");
		TextView interfaceNameText =
				v.findViewById(R.id.interface_name);
		interfaceNameText.setText(interfaceType);

		EditText nameText =
				v.findViewById(R.id.name);
		nameText.setText(network.name);
		v.findViewById(R.id.name).setEnabled(!locked);

		EditText addressText = v.findViewById(R.id.address);
		addressText.setText(network.ipAddress);
		EditText netmaskText = v.findViewById(R.id.netmask);
		netmaskText.setText(network.netmask);
		EditText gatewayText = v.findViewById(R.id.gateway);
		gatewayText.setText(network.gateway);
		EditText dnsText = v.findViewById(R.id.dns);
		dnsText.setText(network.dns);
		boolean hasDefaultRoute = network.defaultRoute;
		CheckBox defaultRouteCheckBox =
				v.findViewById(R.id.create_default_route);
		defaultRouteCheckBox.setChecked(hasDefaultRoute);

		View cfgOptions = v.findViewById(R.id.cfg_options);
		cfgOptions.setVisibility(locked ? View.GONE : View.VISIBLE);

		// if the device name looks like a mac hack, set the appropriate check box
		CheckBox macHackMPU5 = v.findViewById(R.id.macHackMPU5);
		// Each box is ticked when the stored name begins with that box's prefix, matching the
		// prefixes the OK handler strips and adds.
		macHackMPU5.setChecked(network.name.startsWith("MPU5 "));

		CheckBox macHackTW = v.findViewById(R.id.macHackTW);
		macHackTW.setChecked(network.name.startsWith("TW "));

		CheckBox macHack148C = v.findViewById(R.id.macHack148C);
		macHack148C.setChecked(network.name.startsWith("TrellisWare-Enabled "));

		CheckBox macHackArc4 = v.findViewById(R.id.macHackArc4);
		macHackArc4.setChecked(network.name.startsWith("ARC4 "));

		// Appended rather than replaced, so functions keeps anything already in it.
		functions.addAll(Arrays.asList(network.networkTypes));
		TextView functionText = v.findViewById(R.id.function);
		functionText.setText(describeFunctions(functions));

		Spinner addressConfiguration =
				v.findViewById(R.id.address_configuration);

		AddressMode addressMode = network.addressMode;

		// Inverse of the mapping in readDevice. Example: a STATIC device selects position 1 when
		// DHCP is supported and position 0 when it is not; NONE selects 2 or 1.
		switch (addressMode) {
			case DHCP:
				addressConfiguration.setSelection(0);
				break;
			case STATIC:
				if (!dhcpSupported) {
					addressConfiguration.setSelection(0);
				} else {
					addressConfiguration.setSelection(1);
				}
				break;
			case NONE:
				if (!dhcpSupported) {
					addressConfiguration.setSelection(1);
				} else {
					addressConfiguration.setSelection(2);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Builds a comma-separated label from the key prefix of each type, then trims the trailing ",
	 * ". Example: types with keys starting "cot" and "pocket" give "Full Network, Pocket DDL"; an
	 * empty list gives "". Types matching no prefix add nothing.
	 */
	public final String describeFunctions(List<CotType> functionList) {
		StringBuilder builder = new StringBuilder();
		for (CotType type : functionList) {
			if (type.getKey().startsWith("cot")) {
				builder.append("Full Network, ");
			} else if (type.getKey().startsWith("isrv")) {
				builder.append("L3 Rover/SIR/TRE, ");
			} else if (type.getKey().startsWith("pocket")) {
				builder.append("Pocket DDL, ");
			}
		}
		if (builder.length() > 0) {
			return builder.substring(0, builder.length() - 2);
		} else {
			return builder.toString();
		}
	}

	/**
	 * Used for DHCP mode: hides the address fields and keeps the configuration panel visible.
	 */
	public final void hideAddressPanel(View v) {
		View addressPanel = v.findViewById(R.id.address_ll);
		addressPanel.setVisibility(View.GONE);
		View configurationPanel =
				v.findViewById(R.id.configuration_ll);
		configurationPanel.setVisibility(View.VISIBLE);
	}

	public final void showAddressPanel(View v) {
		View addressPanel = v.findViewById(R.id.address_ll);
		addressPanel.setVisibility(View.VISIBLE);
		View configurationPanel =
				v.findViewById(R.id.configuration_ll);
		configurationPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * Used for the no-address mode; it has the same effect on both panels as hideAddressPanel.
	 */
	public final void hideAddressPanelOnly(View v) {
		View addressPanel = v.findViewById(R.id.address_ll);
		addressPanel.setVisibility(View.GONE);
		View configurationPanel =
				v.findViewById(R.id.configuration_ll);
		configurationPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns null with an error shown when the name is empty or contains a comma, when no
	 * function is selected, or when static address fields fail validation; otherwise a new device
	 * built from the form, with its MAC taken from the original.
	 */
	public final NetworkDevice readDevice() {

		NetworkDevice applied;
		Spinner addressConfiguration;

		View view = this.getView();
		if (view == null)
			return null;

		TextView nameText = view.findViewById(R.id.name);
		String name = nameText.getText().toString();
		if (name.isEmpty()) {
			showError("Device must have a name");
			return null;
		}

		if (name.contains(",")) {
			showError("Device name can not contain commas");
			return null;
		}

		if (functions.isEmpty()) {
			showError("Device must have at least one function");
			return null;
		}
		CotType[] functionsArray = functions.toArray(new CotType[0]);
		applied = new NetworkDevice(network.macAddress, name, functionsArray,
				null);

		addressConfiguration =
				view.findViewById(R.id.address_configuration);
		// Position means different modes depending on dhcpSupported; see the spinner listener in
		// onCreateView. Any unexpected position falls to the no-address case.
		int addressType = addressConfiguration.getSelectedItemPosition();
		switch (addressType) {
			case 0:
				if (!dhcpSupported) {
					if (!readStaticAddress(view, applied)) {
						return null;
					}
				} else {
					applied.addressMode = AddressMode.DHCP;
				}
				break;
			case 1:
				if (!dhcpSupported) {
					applyNoAddress(applied);
				} else {
					if (!readStaticAddress(view, applied)) {
						return null;
					}
				}
				break;
			default:
			case 2:
				applyNoAddress(applied);
				break;
		}

		return applied;
	}

	public final boolean readStaticAddress(View v, NetworkDevice applied) {
		applied.addressMode = AddressMode.STATIC;
		EditText addressText = v.findViewById(R.id.address);
		String address = addressText.getText().toString();
		EditText netmaskText = v.findViewById(R.id.netmask);
		String netmask = netmaskText.getText().toString();
		EditText gatewayText = v.findViewById(R.id.gateway);
		String gateway = gatewayText.getText().toString();
		EditText dnsText = v.findViewById(R.id.dns);
		String dns = dnsText.getText().toString();
		CheckBox defaultRouteCheckBox =
				v.findViewById(R.id.create_default_route);
		boolean hasDefaultRoute = defaultRouteCheckBox.isChecked();

		// Fields are checked in order address, netmask, gateway, DNS; the first failure is
		// reported and addressMode has already been set to STATIC on the object.
		if (!FileUtils.IP_ADDRESS_PATTERN.matcher(address).matches()) {
			showError("Invalid IP");
			return false;
		} else if (!FileUtils.IP_ADDRESS_PATTERN.matcher(netmask).matches()) {
			showError("Invalid Netmask");
			return false;
		}
		if (gateway == null || gateway.isEmpty()) {
			gateway = "0.0.0.0";
		} else if (!FileUtils.IP_ADDRESS_PATTERN.matcher(gateway).matches()) {
			showError("Invalid Gateway");
			return false;
		}

		if (dns == null || dns.isEmpty() || dns.equals("0.0.0.0")) {
			dns = "";
		} else if (!FileUtils.IP_ADDRESS_PATTERN.matcher(dns).matches()) {
			showError("Invalid DNS");
			return false;
		}

		// The fields are assigned only after every check has passed, so on failure the address
		// fields of applied stay as the constructor left them.
		applied.ipAddress = address;
		applied.netmask = netmask;
		applied.gateway = gateway;
		applied.dns = dns;
		applied.defaultRoute = hasDefaultRoute;

		return true;
	}

	/**
	 * Netmask and DNS are left as the constructor set them; only the mode, address, gateway and
	 * default route are overwritten.
	 */
	public final void applyNoAddress(NetworkDevice applied) {
		applied.addressMode = AddressMode.NONE;
		applied.ipAddress = "0.0.0.0";
		applied.gateway = "0.0.0.0";
		applied.defaultRoute = false;
	}

}
