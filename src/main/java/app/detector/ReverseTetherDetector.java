package app.detector;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.preference.PreferenceManager;

import com.ralvaza.networkmonitor.MonitorService;

import c5.TetherManager;

import e.Nullable;

import network.ManagedDevice;
import network.NetInterface;
import network.NetworkDeviceManager;

import java.util.Collection;
import java.util.HashMap;

/**
 * Follows tether state from TetherManager and, when the setting is on, registers the last rndis
 * interface as a managed device under DEVICE_NAME.
 */
public class ReverseTetherDetector implements DeviceDetector.DetectorCallback, TetherManager.TetherListener {
    public static final String TAG = "ReverseTetherDetector";
    public volatile boolean enabled;
    public volatile boolean detected;
    public volatile boolean settingEnabled;

    public static final String DEVICE_NAME = "Reverse Tether";

    public static final ManagedDevice DEFAULT_CONFIG = new ManagedDevice("00:00:00:00:00:00", DEVICE_NAME, new ManagedDevice.ConfigFlag[]{ManagedDevice.ConfigFlag.COT_BOTH},
            ManagedDevice.AddressMode.STATIC, "192.168.42.128", "255.255.255.0", null, false);

    public SharedPreferences preferences;

    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, @Nullable String key) {
            if ("com.ralvaza.networkmonitor.settings.detector.reverse_tether".equals(key))
                settingEnabled = sharedPreferences.getBoolean(key, false);
        }
    };

    public Context context;

    @Override
    public void updateState() {
        TetherManager tetherManager = TetherManager.getInstance(context);
        TetherManager.TetherState state = tetherManager.getState();
        // detected means the tether state is known at all; enabled means tethering is currently
        // on.
        detected = (state != TetherManager.TetherState.TE_UNKNOWN);
        boolean nowEnabled = (state == TetherManager.TetherState.TE_ENABLED);
        // The service is notified only on a change, so enabled must be assigned after this
        // comparison, which needs the previous value.
        if (nowEnabled != enabled) {
            MonitorService.getInstance().onStateChanged();
        }
        enabled = nowEnabled;
    }

    @Override
    public boolean configureRndis(Collection<NetInterface> collection, HashMap<String, UsbDevice> ifmap) {
        try {
            // Returns false when the setting is off, when no rndis interface exists, or when any
            // step throws.
            if (!settingEnabled)
                return false;
            Collection<ManagedDevice> devices = NetworkDeviceManager.discoverDevices();
            ManagedDevice device = null;
            // the last rndis interface found wins
            for (ManagedDevice item : devices)
                if (item.interfaceName.startsWith("rndis"))
                    device = item;
            if (device == null)
                return false;
            ManagedDevice configDevice = DEFAULT_CONFIG;
            // An existing entry with this label keeps its address settings but takes the new
            // interface's MAC; without one, DEFAULT_CONFIG's static address is used.
            ManagedDevice oldDevice = NetworkDeviceManager.findByLabel(configDevice.label);
            if (oldDevice != null) {
                // The old entry is removed before the new one is added.
                NetworkDeviceManager.removeDevice(oldDevice.mac);
                configDevice = new ManagedDevice(device.mac, DEVICE_NAME,
                        new ManagedDevice.ConfigFlag[]{ManagedDevice.ConfigFlag.COT_BOTH},
                        oldDevice.addressMode, oldDevice.ip, oldDevice.netmask, oldDevice.gateway, oldDevice.dhcpEnabled);
            }
            ManagedDevice newDevice = new ManagedDevice(device.mac, configDevice);

            NetworkDeviceManager.addDevice(newDevice);
            NetworkDeviceManager.applyConfig(newDevice);
            MonitorService.log("found and configuring: " + device.interfaceName + " " + device.ip);
            return true;
        } catch (Exception ex) {
            MonitorService.log("error during refresh " + ex.getLocalizedMessage());
            return false;
        }

    }

    @Override
    public void start(Context context) {
        // Both flags are reset before the listener is added, so nothing from an earlier start
        // carries over.
        detected = false;
        enabled = false;

        this.context = context;
        TetherManager tetherManager = TetherManager.getInstance(context);
        tetherManager.addListener(this);
        detected = tetherManager.getState() != TetherManager.TetherState.TE_UNKNOWN;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The stored value is read once here; after that, changes arrive only through
        // preferenceListener.
        settingEnabled = preferences.getBoolean("com.ralvaza.networkmonitor.settings.detector.reverse_tether", false);
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void stop() {
        // stop relies on start having run; otherwise context and preferences are null and the
        // unregister call throws NullPointerException.
        TetherManager.getInstance(context).removeListener(this);

        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    public boolean isDetected() {
        return detected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * This never assigns enabled; the field changes only when updateState reads the new state from
     * TetherManager.
     */
    public void setEnabled(boolean enabled) {
        if (enabled == isEnabled())
            return;
        TetherManager tetherManager = TetherManager.getInstance(context);
        if (enabled)
            tetherManager.setTetherEnabled(true);
        else
            tetherManager.setTetherEnabled(false);
    }
}
