/*
 * Offers a choice of configuration for a newly seen network device: DHCP, static, ignore or a
 * named profile. At most one dialog is tracked at a time in the static field, and isShowing tests
 * that field rather than the window. show builds the dialog and posts its creation to the UI
 * thread; the OK handler copies the chosen profile into the device and either broadcasts it or
 * hands it to showConfigDialog for editing.
 */
package com.ralvaza.networkmonitor;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;

import app.build.FileUtils;
import app.profiles.NetworkProfiles;

import org.jetbrains.annotations.NotNull;

import net.dalvovio.NetworkDevice;

import java.util.ArrayList;

public class QuickConfigureAlert {

	public static final String TAG = "QuickConfigureAlert";
	/**
	 * Set when the dialog is created and cleared by both buttons, which lets a later show call go
	 * ahead.
	 */
	public static AlertDialog dialog;

	public static AlertDialog getDialog() {
		return dialog;
	}

	public static AlertDialog setDialog(AlertDialog alertDialog) {
		dialog = alertDialog;
		return alertDialog;
	}

	public static synchronized void dismissDialog() {
		if (dialog != null)
			dialog.dismiss();
		// Cleared even when no dialog was set, leaving the state ready for the next show.
		dialog = null;
	}

	public static synchronized boolean isShowing() {
		return getDialog() != null;
	}

	public static synchronized void show(NetworkMonitor monitor, final NetworkDevice device) {
		if (isShowing())
			return;
		if (device == null)
			return;

		final AlertDialog.Builder builder = new AlertDialog.Builder(monitor);
		builder.setTitle(R.string.select_new_network_device);

		final View root = LayoutInflater.from(monitor).
				inflate(R.layout.main_quick_configure, null);

		final Spinner profiles = root.findViewById(R.id.profiles);

		// When DHCP is unsupported, the DHCP option is hidden and the spinner lists the profiles
		// without DHCP.
		boolean dhcp = FileUtils.isDhcpSupported(monitor);
		root.findViewById(R.id.dhcpConfiguration).setVisibility(dhcp ? View.VISIBLE : View.INVISIBLE);

		ArrayAdapter<String> spinnerArrayAdapter =
				new ArrayAdapter<>(monitor, android.R.layout.simple_spinner_dropdown_item, new ArrayList<>((dhcp ? NetworkProfiles.profilesWithDhcp : NetworkProfiles.profilesWithoutDhcp).keySet()));

		profiles.setAdapter(spinnerArrayAdapter);
		builder.setView(root);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				setDialog(null);
				dialog.dismiss();
			}
		});

		final RadioGroup radioGroup = root.findViewById(R.id.radio_group);
		root.findViewById(R.id.dhcpConfiguration).setVisibility(dhcp ? View.VISIBLE : View.GONE);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(@NotNull RadioGroup group, int checkedId) {
				profiles.setVisibility(View.GONE);
				if (checkedId == R.id.profileConfiguration)
					profiles.setVisibility(View.VISIBLE);
			}
		});
		// Starts on the profile option, which makes the listener above show the profile spinner.
		radioGroup.check(R.id.profileConfiguration);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Whatever the choice, the pending new-device notification is cancelled first.
				NotificationManager notificationManager = (NotificationManager) monitor.getSystemService(Context.NOTIFICATION_SERVICE);
				if (notificationManager != null)
					notificationManager.cancel(MonitorService.DEVICE_NOTIFICATION_ID);
				if (radioGroup.getCheckedRadioButtonId() == R.id.dhcpConfiguration) {
					// The DHCP and ignore choices are broadcast at once, while the static choice
					// needs addresses typed in and so goes to the edit dialog.
					device.copyFrom(NetworkProfiles.dhcpProfile);
					NetworkMonitor.sendAddBroadcast(device);
				} else if (radioGroup.getCheckedRadioButtonId() == R.id.staticConfiguration) {
					device.copyFrom(NetworkProfiles.staticProfile);
					// The static profile goes to showConfigDialog rather than being saved
					// directly.
					monitor.showConfigDialog(device);
				} else if (radioGroup.getCheckedRadioButtonId() == R.id.ignoreConfiguration) {
					device.copyFrom(NetworkProfiles.ignoredProfile);
					device.name = NetworkProfiles.ignoredProfile.name;
					NetworkMonitor.sendAddBroadcast(device);
				} else {
					// The lookup always uses profilesWithDhcp. A name not found there falls back
					// to the static profile and showConfigDialog.
					NetworkDevice networkProfile = NetworkProfiles.profilesWithDhcp.get(profiles.getSelectedItem().toString());
					if (networkProfile == null) {
						device.copyFrom(NetworkProfiles.staticProfile);
						monitor.showConfigDialog(device);
					} else
						NetworkMonitor.sendAddBroadcast(new NetworkDevice(device.macAddress, networkProfile));
				}
				setDialog(null);
			}
		});

		monitor.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Created and shown on the UI thread; it cannot be cancelled, so only the two
				// buttons close it.
				setDialog(builder.create());
				getDialog().setCancelable(false);
				getDialog().show();
			}
		});
	}
}
