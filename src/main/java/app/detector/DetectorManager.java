/*
 * Holds a static, ordered list of detectors and runs them to identify unmanaged network
 * interfaces. init must run first: it stores the context and default preferences, builds the list
 * from per-detector preference switches, listens for changes to those switches and initialises the
 * listed detectors. detectNewDevice runs one pass: it reports progress and a notification through
 * MonitorService and DetectionProgressViewManager, then asks each detector in turn until one
 * reports success. Every method that reads or changes the list locks on the DetectorManager class.
 */
package app.detector;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralvaza.networkmonitor.DetectionProgressViewManager;
import com.ralvaza.networkmonitor.MonitorService;
import com.ralvaza.networkmonitor.AppResources.DrawableResources;

import network.NetworkDeviceManager;
import net.dalvovio.NetInterface;
import net.dalvovio.NetworkDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class DetectorManager {

    public static final String TAG = "DetectorManager";

    /**
     * Both stay null until init runs; reloadDetectors and shutdown dereference preferences, so
     * calling either earlier throws NullPointerException.
     */
    public static SharedPreferences preferences;
    public static Context appContext;
    /**
     * Each detector is a single shared instance, so reloading reuses the same objects rather than
     * creating new ones.
     */
    public static final RandomMacDetector randomMacDetector = new RandomMacDetector();
    public static final UltralinkDetector ultralinkDetector = new UltralinkDetector();
    public static final StawcrDetector stawCrDetector = new StawcrDetector();
    public static final TacLinkDetector taclinkDetector = new TacLinkDetector();
    public static final KnownDeviceDetector knownDeviceDetector = new KnownDeviceDetector();
    public static final GlenairCableDetector glenairCableDetector = new GlenairCableDetector();
    public static final CellDetector cellDetector = new CellDetector();
    public static final WifiDetector wifiDetector = new WifiDetector();
    public static final ReverseTetherDetector reverseTetherDetector = new ReverseTetherDetector();
    public static final BdatDeviceDetector bdatDeviceDetector = new BdatDeviceDetector();

    public static final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Only keys under the detector settings prefix trigger a rebuild; a null key is
            // ignored rather than dereferenced.
            if (key == null || !key.startsWith("com.ralvaza.networkmonitor.settings.detector."))
                return;
            refresh();
        }
    };

    public interface Detector {
        boolean detect(Collection<NetInterface> interfaces, HashMap<String, UsbDevice> usbDevices);

        void init(Context context);

        boolean isBlocking();

        void stop();
    }

    public static final List<Detector> detectors = new ArrayList<Detector>();

    public static synchronized void init(Context context) {
        appContext = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        reloadDetectors();
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

        // Only detectors enabled at this moment get init; reloadDetectors does not call init on
        // the detectors it adds.
        for (Detector d : detectors) {
            d.init(context);
        }
    }

    public static void refresh() {
        reloadDetectors();
    }

    /**
     * True when any listed detector reports blocking; the loop stops at the first one.
     */
    public static boolean isBlocking() {
        synchronized (DetectorManager.class) {
            boolean blocking = false;
            for (Detector d : detectors) {
                if (d.isBlocking()) {
                    blocking = true;
                    break;
                }
            }
            return blocking;
        }
    }

    /**
     * register appends after the preference-driven entries, but the next reloadDetectors clears
     * the list and drops the added detector.
     */
    public static synchronized void register(Detector detector) {
        detectors.add(detector);
    }

    public static synchronized void shutdown() {
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);

        for (Detector d : detectors) {
            d.stop();
        }
    }

    public static synchronized void unregister(Detector detector) {
        detectors.remove(detector);
    }

    public static synchronized void reloadDetectors() {
        // List order is priority: detectNewDevice stops at the first detector returning true, so
        // cellDetector and wifiDetector always run first.
        detectors.clear();
        detectors.add(cellDetector);
        detectors.add(wifiDetector);
        // Every optional detector defaults to enabled when its key has never been stored.
        if (preferences.getBoolean("com.ralvaza.networkmonitor.settings.detector.random_mac", true))
            detectors.add(randomMacDetector);
        if (preferences.getBoolean("com.ralvaza.networkmonitor.settings.detector.ultralink", true))
            detectors.add(ultralinkDetector);
        if (preferences.getBoolean("com.ralvaza.networkmonitor.settings.detector.staw_cr", true))
            detectors.add(stawCrDetector);
        if (preferences.getBoolean("com.ralvaza.networkmonitor.settings.detector.taclink", true))
            detectors.add(taclinkDetector);
        if (preferences.getBoolean("com.ralvaza.networkmonitor.settings.detector.known_device", true))
            detectors.add(knownDeviceDetector);
        if (preferences.getBoolean("com.ralvaza.networkmonitor.settings.detector.glenair_cables", true))
            detectors.add(glenairCableDetector);
        // When the reverse tether switch is off, reverseTetherDetector is left out of the list but
        // still has init called with the stored application context.
        if (preferences.getBoolean("com.ralvaza.networkmonitor.settings.detector.reverse_tether", true))
            detectors.add(reverseTetherDetector);
        else
            reverseTetherDetector.init(appContext);
        if (preferences.getBoolean("com.ralvaza.networkmonitor.settings.detector.bdat_device", true))
            detectors.add(bdatDeviceDetector);

        Log.d(TAG, "running detectors: " + detectors.size());
    }

    /**
     * Always returns null; detectors register what they find through NetworkDeviceManager.
     */
    public static synchronized NetworkDevice detectNewDevice() {

        // A blocking detector or an empty unmanaged list ends the pass before any progress or
        // notification is shown; isBlocking takes the same class lock, which Java monitors allow
        // to be re-entered.
        if (DetectorManager.isBlocking()) {
            return null;
        }

        Collection<NetInterface> interfaces = NetworkDeviceManager.listUnmanagedInterfaces();

        if (interfaces.isEmpty()) {
            return null;
        }

        // USB devices are read once per pass, and the same map is passed to every detector.
        UsbManager usbManager = (UsbManager) MonitorService.getInstance().getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // Progress is added once here and once more on success, and cleared on both exit paths
        // below.
        DetectionProgressViewManager.getInstance().sendAddProgress();
        MonitorService.logMessage("Found a new (unmanaged) network device.");
        MonitorService.getInstance().showNotification(MonitorService.DEVICE_NOTIFICATION_ID, "Network Monitor", "Found a new (unmanaged) network device.", DrawableResources.networkfound);
        DetectionProgressViewManager.getInstance().sendSetInterfaces(interfaces.size());

        for (Detector d : detectors) {
            // Each detector receives a freshly fetched list of unmanaged interfaces rather than
            // the collection counted above; the first detector returning true ends the pass and
            // later ones do not run.
            if (d.detect(NetworkDeviceManager.listUnmanagedInterfaces(), deviceList)) {
                DetectionProgressViewManager.getInstance().sendAddProgress();
                DetectionProgressViewManager.getInstance().sendClearProgress();
                return null;
            }
        }

        DetectionProgressViewManager.getInstance().sendClearProgress();

        return null;
    }
}
