/*
 * Mirrors host-mode tether state as a detector and, on request, configures a network device for a
 * found rndis interface. init must run first: it stores the context, subscribes to FenreRixControl
 * status callbacks and to a preference listener, and reads the initial flags, while stop removes
 * both subscriptions. onStatusChanged refreshes the detected and enabled flags from the host-mode
 * state and asks MonitorService to broadcast when enabled flips. detect acts only while the
 * reverse-tether setting is true: it replaces any device stored under DEVICE_NAME with one built
 * from the rndis interface's MAC, then adds and applies it.
 */
package app.detector;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.preference.PreferenceManager;

import com.ralvaza.networkmonitor.MonitorService;

import app.fenrerix.FenreRixControl;

import androidx.annotation.Nullable;

import net.dalvovio.NetworkDevice;
import net.dalvovio.NetInterface;
import network.NetworkDeviceManager;

import java.util.Collection;
import java.util.HashMap;

/**
 * Follows tether state from FenreRixControl and, when the setting is on, registers the last rndis
 * interface as a managed device under DEVICE_NAME.
 */
public class ReverseTetherDetector implements DetectorManager.Detector, FenreRixControl.StatusListener {
    public static final String TAG = "ReverseTetherDetector";
    /**
     * The volatile keyword makes each write from a callback visible to threads that call the
     * getters.
     */
    public volatile boolean enabled;
    public volatile boolean detected;
    public volatile boolean settingEnabled;

    public static final String DEVICE_NAME = "Reverse Tether";

    public static final NetworkDevice DEFAULT_CONFIG = new NetworkDevice("00:00:00:00:00:00", DEVICE_NAME, new NetworkDevice.CotType[]{NetworkDevice.CotType.COT_BOTH},
            NetworkDevice.AddressMode.STATIC, "192.168.42.128", "255.255.255.0", null, false);

    public SharedPreferences preferences;

    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, @Nullable String key) {
            // The constant-first equals ignores every other key and also returns false when key is
            // null.
            if ("com.ralvaza.networkmonitor.settings.detector.reverse_tether".equals(key))
                settingEnabled = sharedPreferences.getBoolean(key, false);
        }
    };

    public Context context;

    @Override
    public void onStatusChanged() {
        FenreRixControl tetherManager = FenreRixControl.getInstance(context);
        FenreRixControl.ToggleState state = tetherManager.getHostModeState();
        // Any state other than TE_UNKNOWN counts as detected, even one that is not TE_ENABLED.
        detected = (state != FenreRixControl.ToggleState.TE_UNKNOWN);
        boolean nowEnabled = (state == FenreRixControl.ToggleState.TE_ENABLED);
        // The comparison runs before enabled is overwritten, so a broadcast goes out only when the
        // enabled state actually flips.
        if (nowEnabled != enabled) {
            MonitorService.getInstance().broadcastStatusChanged();
        }
        enabled = nowEnabled;
    }

    @Override
    public boolean detect(Collection<NetInterface> interfaces, HashMap<String, UsbDevice> usbDevices) {
        try {
            // Returns false without scanning while the setting is off; the interfaces and
            // usbDevices arguments are not used.
            if (!settingEnabled)
                return false;
            Collection<NetworkDevice> devices = NetworkDeviceManager.discoverDevices();
            NetworkDevice device = null;
            // the last rndis interface found wins
            for (NetworkDevice item : devices)
                if (item.interfaceName.startsWith("rndis"))
                    device = item;
            if (device == null)
                return false;
            NetworkDevice configDevice = DEFAULT_CONFIG;
            // If a device was stored earlier under DEVICE_NAME, it is removed by its MAC and its
            // address mode, IP, netmask, gateway and default route are carried over, so the saved
            // settings survive re-detection while the MAC follows the current rndis interface.
            NetworkDevice oldDevice = NetworkDeviceManager.findByLabel(configDevice.name);
            if (oldDevice != null) {
                NetworkDeviceManager.removeDevice(oldDevice.macAddress);
                configDevice = new NetworkDevice(device.macAddress, DEVICE_NAME,
                        new NetworkDevice.CotType[]{NetworkDevice.CotType.COT_BOTH},
                        oldDevice.addressMode, oldDevice.ipAddress, oldDevice.netmask, oldDevice.gateway, oldDevice.defaultRoute);
            }
            NetworkDevice newDevice = new NetworkDevice(device.macAddress, configDevice);

            // Registers the device and then applies it; true is returned only after both steps
            // finish without an exception.
            NetworkDeviceManager.addDevice(newDevice);
            NetworkDeviceManager.applyConfig(newDevice);
            MonitorService.logMessage("found and configuring: " + device.interfaceName + " " + device.ipAddress);
            return true;
        } catch (Exception ex) {
            MonitorService.logMessage("error during refresh " + ex.getLocalizedMessage());
            return false;
        }

    }

    @Override
    public void init(Context context) {
        detected = false;
        // enabled stays false until the first onStatusChanged call, even if host mode is already
        // on, because only detected is read from the current state here.
        enabled = false;

        this.context = context;
        FenreRixControl tetherManager = FenreRixControl.getInstance(context);
        tetherManager.addListener(this);
        detected = tetherManager.getHostModeState() != FenreRixControl.ToggleState.TE_UNKNOWN;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The stored value is read once; later changes arrive through preferenceListener, which is
        // registered next.
        settingEnabled = preferences.getBoolean("com.ralvaza.networkmonitor.settings.detector.reverse_tether", false);
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void stop() {
        // stop relies on init having run; otherwise context and preferences are null and the
        // unregister call throws NullPointerException.
        FenreRixControl.getInstance(context).removeListener(this);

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
     * This never assigns enabled; the field changes only when onStatusChanged reads the new state from
     * FenreRixControl.
     */
    public void setEnabled(boolean enabled) {
        // Skips the request when the last observed state already matches the requested one.
        if (enabled == isEnabled())
            return;
        FenreRixControl tetherManager = FenreRixControl.getInstance(context);
        if (enabled)
            tetherManager.setHostModeEnabled(true);
        else
            tetherManager.setHostModeEnabled(false);
    }
}
