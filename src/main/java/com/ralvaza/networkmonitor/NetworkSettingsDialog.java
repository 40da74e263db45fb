/*
 * Shows a single settings dialog where the user turns individual detector options on or off,
 * keeping each choice as a boolean in the default shared preferences. show() inflates the settings
 * layout and sets each checkbox from its preference key, using a default for each key. It also
 * hides the reverse-tether row unless that detector reports a detection. Save writes every
 * checkbox back and passes the reverse-tether choice straight to its detector. Cancel and any
 * other dismissal clear the static dialog reference, which is what show() checks to tell whether a
 * dialog is already open.
 */
package com.ralvaza.networkmonitor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.detector.DetectorManager;

/**
 * Reached through a lazily created singleton, but the open dialog lives in a static field, so all
 * callers share one open-dialog slot.
 */
public class NetworkSettingsDialog {

    /**
     * Set from the moment show() builds a dialog until a dismissal resets it to null; isShowing()
     * and the early return in show() depend on this.
     */
    public static AlertDialog dialog;
    public static NetworkSettingsDialog instance = null;

    /**
     * Every key below is this prefix plus "detector." plus a suffix, e.g. randomMacKey is
     * com.ralvaza.networkmonitor.settings.detector.random_mac. Renaming a suffix leaves the value
     * already stored under the old key unread.
     */
    public static final String settingsPrefix = "com.ralvaza.networkmonitor.settings.";
    public static final String detectorPrefix = settingsPrefix + "detector.";

    public static final String randomMacKey = detectorPrefix + "random_mac";
    public static final String knownDeviceKey = detectorPrefix + "known_device";
    public static final String stawCrKey = detectorPrefix + "staw_cr";
    public static final String taclinkKey = detectorPrefix + "taclink";
    public static final String ultralinkKey = detectorPrefix + "ultralink";
    public static final String glenairCablesKey = detectorPrefix + "glenair_cables";
    public static final String bdatDeviceKey = detectorPrefix + "bdat_device";
    public static final String reverseTetherKey = detectorPrefix + "reverse_tether";
    /**
     * Holds the flag for the cell_wifi_control checkbox; its stored suffix is cell_wifi_control,
     * despite the field name.
     */
    public static final String fenreRixControlKey = detectorPrefix + "cell_wifi_control";

    /**
     * Returns its argument so show() can store the result of builder.show() in one step; passing
     * null marks that no dialog is open.
     */
    public static AlertDialog setDialog(AlertDialog dialog) {
        NetworkSettingsDialog.dialog = dialog;
        return dialog;
    }

    /**
     * Synchronized so two threads calling at once cannot both see null and create two instances.
     */
    public static synchronized NetworkSettingsDialog getInstance() {
        if (instance == null) {
            instance = new NetworkSettingsDialog();
        }
        return instance;
    }

    /**
     * Call only while isShowing() is true, because dismiss is invoked on the static field
     * directly; the dismiss listener then clears that field.
     */
    public void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * Reports whether a dialog reference is held, not whether its window is currently visible.
     */
    public boolean isShowing() {
        return (dialog != null);
    }

    public void show() {
        // Stops a second dialog from opening while one is up, so only one set of checkboxes writes
        // these preferences at a time.
        if (isShowing()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(NetworkMonitor.getAppContext());
        final View view = inflater.inflate(AppResources.LayoutResources.settings_editor, null);
        // Stored values win, and defaults apply only to keys never saved: every option starts
        // checked except reverse tether, so on a first run only the rndis checkbox is clear. While
        // the rndis row is hidden, its checkbox still holds the loaded value, and Save writes that
        // value back unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(NetworkMonitor.getAppContext());
        // load saved state for checkboxes
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(NetworkMonitor.getAppContext());
        ((CheckBox) view.findViewById(AppResources.IdResources.random_mac_checkbox)).setChecked(preferences.getBoolean(randomMacKey, true));
        ((CheckBox) view.findViewById(AppResources.IdResources.known_device_checkbox)).setChecked(preferences.getBoolean(knownDeviceKey,true));
        ((CheckBox) view.findViewById(AppResources.IdResources.staw_cr_checkbox)).setChecked(preferences.getBoolean(stawCrKey, true));
        ((CheckBox) view.findViewById(AppResources.IdResources.tac_link_checkbox)).setChecked(preferences.getBoolean(taclinkKey, true));
        ((CheckBox) view.findViewById(AppResources.IdResources.ultralink_checkbox)).setChecked(preferences.getBoolean(ultralinkKey, true));
        ((CheckBox) view.findViewById(AppResources.IdResources.rndis_checkbox)).setChecked(preferences.getBoolean(reverseTetherKey, false));
        ((LinearLayout) view.findViewById(AppResources.IdResources.rndis_layout)).setVisibility(
                DetectorManager.reverseTetherDetector.isDetected() ? View.VISIBLE : View.GONE
        );
        ((CheckBox) view.findViewById(AppResources.IdResources.bdat_checkbox)).setChecked(preferences.getBoolean(bdatDeviceKey, true));
        ((CheckBox) view.findViewById(AppResources.IdResources.glenair_cable_checkbox)).setChecked(preferences.getBoolean(glenairCablesKey,true));
        ((CheckBox) view.findViewById(AppResources.IdResources.cell_wifi_control_checkbox)).setChecked(preferences.getBoolean(fenreRixControlKey, true));
        // The Save listener below captures this same view and reads the checkboxes from it at
        // click time, not at build time.
        builder.setView(view);
        // AlertDialog closes itself after a button click, so after this listener runs the dismiss
        // listener clears the static reference.
        builder.setPositiveButton(AppResources.StringResources.save,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // save settings immediately
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(NetworkMonitor.getAppContext()).edit();
                        editor.putBoolean(randomMacKey,
                                ((CheckBox)view.findViewById(AppResources.IdResources.random_mac_checkbox)).isChecked());
                        editor.putBoolean(knownDeviceKey,
                                ((CheckBox)view.findViewById(AppResources.IdResources.known_device_checkbox)).isChecked());
                        editor.putBoolean(stawCrKey,
                                ((CheckBox)view.findViewById(AppResources.IdResources.staw_cr_checkbox)).isChecked());
                        editor.putBoolean(taclinkKey,
                                ((CheckBox)view.findViewById(AppResources.IdResources.tac_link_checkbox)).isChecked());
                        editor.putBoolean(ultralinkKey,
                                ((CheckBox)view.findViewById(AppResources.IdResources.ultralink_checkbox)).isChecked());
                        // Reverse tether is the one option that takes effect at once: the detector
                        // is enabled or disabled here, not only through the stored flag.
                        boolean checked = ((CheckBox)view.findViewById(AppResources.IdResources.rndis_checkbox)).isChecked();
                        DetectorManager.reverseTetherDetector.setEnabled(checked);
                        editor.putBoolean(reverseTetherKey, checked);
                        editor.putBoolean(bdatDeviceKey,
                                ((CheckBox)view.findViewById(AppResources.IdResources.bdat_checkbox)).isChecked());
                        editor.putBoolean(glenairCablesKey,
                                ((CheckBox)view.findViewById(AppResources.IdResources.glenair_cable_checkbox)).isChecked());
                        editor.putBoolean(fenreRixControlKey,
                                ((CheckBox)view.findViewById(AppResources.IdResources.cell_wifi_control_checkbox)).isChecked());
                        // apply() updates the in-memory preferences immediately and writes to disk
                        // in the background, so the next show() already loads the new values.
                        editor.apply();
                    }
                });
        builder.setNegativeButton(AppResources.StringResources.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Clearing the reference here as well as in onDismiss leaves it null whichever
                // callback runs first.
                setDialog(null);
                return;
            }
        });
        // Covers every way the dialog closes, including back press, so isShowing() becomes false
        // and the next show() builds a fresh dialog.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setDialog(null);
            }
        });
        // builder.show() both creates and displays the dialog; storing it makes isShowing() return
        // true until the dialog is dismissed.
        setDialog(builder.show());
    }
}
