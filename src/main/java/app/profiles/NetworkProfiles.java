/*
 * Builds two lookup tables of device templates that a user can pick, keyed by name without regard
 * to case: one holds every template, the other only those whose address mode is not DHCP. The
 * generic profiles below and the detectors' templates are gathered once in the static block, and
 * both maps iterate in name order.
 */
package app.profiles;

import app.detector.BdatDeviceDetector;
import app.detector.GlenairCableDetector;
import app.detector.KnownDeviceDetector;
import app.detector.ReverseTetherDetector;

import net.dalvovio.NetworkDevice;
import net.dalvovio.NetworkDevice.AddressMode;
import net.dalvovio.NetworkDevice.CotType;

import java.util.Map;
import java.util.TreeMap;

/**
 * The configurations a user can pick for a new device: the generic ones and, by name, the
 * templates of the devices that the detectors know.
 */
public class NetworkProfiles {
    public static final String NO_MAC = "00:00:00:00:00:00";

    public static final NetworkDevice COMPOSITE_GADGET = new NetworkDevice(NO_MAC, "USB Composite Gadget",
            new CotType[]{CotType.COT_BOTH}, AddressMode.DHCP, null, null, null, false);
    public static final NetworkDevice USB_BRIDGE = new NetworkDevice(NO_MAC, "USB Network Bridge",
            new CotType[]{CotType.COT_BOTH}, AddressMode.NONE, null, null, null, false);

    public static final NetworkDevice dhcpProfile = new NetworkDevice(NO_MAC, "DHCP",
            new CotType[]{CotType.COT_BOTH}, AddressMode.DHCP, null, null, null, false);
    public static final NetworkDevice staticProfile = new NetworkDevice(NO_MAC, "Static",
            new CotType[]{CotType.COT_BOTH}, AddressMode.STATIC, null, "255.255.255.0", null, false);
    /**
     * Uses the short constructor, so the address fields stay null and defaultRoute stays false.
     * NetworkDevice.isIgnored recognises a device by this profile's name.
     */
    public static final NetworkDevice ignoredProfile = new NetworkDevice(NO_MAC, NetworkDevice.IGNORED_NAME,
            new CotType[]{CotType.COT_BOTH}, AddressMode.NONE);

    /**
     * Despite its name, this map holds every template, including the non-DHCP ones.
     */
    public static final Map<String, NetworkDevice> profilesWithDhcp = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public static final Map<String, NetworkDevice> profilesWithoutDhcp = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        // The generic profiles declared above are already set when this block runs, because static
        // fields initialise in text order.
        NetworkDevice[] templates = {COMPOSITE_GADGET, USB_BRIDGE,
                KnownDeviceDetector.TRELLIS_WARE, KnownDeviceDetector.THALES_148CD, KnownDeviceDetector.THALES_148F,
                KnownDeviceDetector.HARRIS_FALCON_III, KnownDeviceDetector.HARRIS_FALCON_IV, KnownDeviceDetector.ROVER_E,
                KnownDeviceDetector.TRIMBLE_GPS, KnownDeviceDetector.SADL_MICROLIGHT, KnownDeviceDetector.SROC_CONTROLLER,
                KnownDeviceDetector.MICROHARD_RADIO, KnownDeviceDetector.MPU5_RADIO, KnownDeviceDetector.SKYDIO_AIRCRAFT,
                KnownDeviceDetector.TEAL_BLACK_WIDOW, BdatDeviceDetector.ROVER_P, BdatDeviceDetector.TNR,
                BdatDeviceDetector.CABLE_117G, GlenairCableDetector.GA_JIMC_P2, GlenairCableDetector.GA_TNR2E,
                GlenairCableDetector.GA_BATS_D, GlenairCableDetector.GA_TACE, ReverseTetherDetector.DEFAULT_CONFIG};
        for (NetworkDevice t : templates) {
            // The first template with a given name wins, and this check also keeps later
            // duplicates out of profilesWithoutDhcp.
            if (!profilesWithDhcp.containsKey(t.name)) {
                profilesWithDhcp.put(t.name, t);
                if (t.addressMode != AddressMode.DHCP) {
                    profilesWithoutDhcp.put(t.name, t);
                }
            }
        }
    }
}
