/*
 * Matches USB vendor and product id pairs against a fixed table of device profiles and registers a
 * matching discovered device with NetworkDeviceManager. detect walks
 * NetworkDeviceManager.discoverDevices(), asks findKnownDevice for a profile for each one, and on
 * the first hit picks a label not already in use before adding a device built from the discovered
 * MAC and that profile. findKnownDevice writes the ids and serial into the shared static profile
 * it returns, so those fields keep whatever the most recent lookup wrote. At most one device is
 * registered per detect call.
 */
package app.detector;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import app.profiles.NetworkProfiles;

import network.NetworkDeviceManager;
import net.dalvovio.NetInterface;
import net.dalvovio.NetworkDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class KnownDeviceDetector implements DetectorManager.Detector {
    public static final String TAG = "KnownDeviceDetector";

    /**
     * Every profile carries the placeholder MAC "00:00:00:00:00:00"; the real MAC is passed in
     * only when detect builds the registered device from the discovered device's MAC and the
     * profile.
     */
    public static final NetworkDevice TRELLIS_WARE = new NetworkDevice("00:00:00:00:00:00", "TrellisWare-Enabled Radio (TW)", new NetworkDevice.CotType[] {NetworkDevice.CotType.COT_BOTH}, NetworkDevice.AddressMode.DHCP, null, null, null, true);
    public static final NetworkDevice THALES_148CD = new NetworkDevice("00:00:00:00:00:00", "Thales 148C/D NarrowBand", new NetworkDevice.CotType[] {NetworkDevice.CotType.COT_BOTH}, NetworkDevice.AddressMode.NONE, null, null, null, true);
    public static final NetworkDevice THALES_148F = new NetworkDevice("00:00:00:00:00:00", "Thales 148F NarrowBand", new NetworkDevice.CotType[] {NetworkDevice.CotType.COT_BOTH}, NetworkDevice.AddressMode.NONE, null, null, null, true);
    public static final NetworkDevice HARRIS_FALCON_III = new NetworkDevice("00:00:00:00:00:00", "Harris Falcon III Radio", new NetworkDevice.CotType[] {NetworkDevice.CotType.COT_BOTH}, NetworkDevice.AddressMode.NONE, null, null, null, true);
    public static final NetworkDevice HARRIS_FALCON_IV = new NetworkDevice("00:00:00:00:00:00", "Harris Falcon IV Radio", new NetworkDevice.CotType[] {NetworkDevice.CotType.COT_BOTH}, NetworkDevice.AddressMode.DHCP, null, null, null, true);
    public static final NetworkDevice ROVER_E = new NetworkDevice("00:00:00:00:00:00", "ROVER-E", new NetworkDevice.CotType[] {NetworkDevice.CotType.ISRV_SIR}, NetworkDevice.AddressMode.STATIC, "192.168.50.200", "255.255.255.0", null, true);
    public static final NetworkDevice TRIMBLE_GPS = new NetworkDevice("00:00:00:00:00:00", "Trimble GPS", new NetworkDevice.CotType[] {NetworkDevice.CotType.COT_BOTH}, NetworkDevice.AddressMode.DHCP, null, null, null, true);
    public static final NetworkDevice SADL_MICROLIGHT = new NetworkDevice("00:00:00:00:00:00", "SADL Microlight RT-22", new NetworkDevice.CotType[] {NetworkDevice.CotType.COT_BOTH}, NetworkDevice.AddressMode.STATIC, "192.168.1.2", "255.255.255.0", "192.168.1.1", true);

    public static final NetworkDevice SROC_CONTROLLER = new NetworkDevice("00:00:00:00:00:00", "SRoC Controller", new NetworkDevice.CotType[] {NetworkDevice.CotType.COT_BOTH}, NetworkDevice.AddressMode.STATIC, "192.168.42.130", "255.255.255.128", null, false);

    public static final NetworkDevice MICROHARD_RADIO = new NetworkDevice("00:00:00:00:00:00", "Microhard Radio", new NetworkDevice.CotType[] {NetworkDevice.CotType.COT_BOTH}, NetworkDevice.AddressMode.DHCP, null, null, null, true);
    public static final NetworkDevice MPU5_RADIO = new NetworkDevice("00:00:00:00:00:00", "MPU5 Radio", new NetworkDevice.CotType[] {NetworkDevice.CotType.COT_BOTH}, NetworkDevice.AddressMode.DHCP, null, null, null, true);

    public static final NetworkDevice SKYDIO_AIRCRAFT = new NetworkDevice("00:00:00:00:00:00", "Skydio Aircraft", new NetworkDevice.CotType[] {NetworkDevice.CotType.COT_BOTH}, NetworkDevice.AddressMode.STATIC, "192.168.11.4", "255.255.255.255", "192.168.11.2", false);
    public static final NetworkDevice TEAL_BLACK_WIDOW = new NetworkDevice("00:00:00:00:00:00", "Teal Black Widow", new NetworkDevice.CotType[] {NetworkDevice.CotType.COT_BOTH}, NetworkDevice.AddressMode.STATIC, "169.254.99.200", "255.255.0.0", null ,false);

    /**
     * Checks the pair against an if/else chain in which the first matching branch wins, and
     * returns null when nothing matches. For example, vendor 6565 with product 5 gives
     * HARRIS_FALCON_IV and with product 4 gives HARRIS_FALCON_III. Product 4 under vendor 2462
     * gives TRIMBLE_GPS instead, since the vendor is tested as well.
     */
    public static NetworkDevice findKnownDevice(int vendorId, int productId, String serial) {
        // Stays null unless one branch below assigns a profile, and that null is what tells detect
        // to skip the device.
        NetworkDevice knownDevice = null;
        // SROC Radio
        if (vendorId == DeviceIds.VENDOR_1242 && productId == DeviceIds.PRODUCT_4350 || vendorId == DeviceIds.VENDOR_1242 && productId == DeviceIds.PRODUCT_4347 ||
                vendorId == DeviceIds.VENDOR_1478 && productId == DeviceIds.PRODUCT_36900 || vendorId == DeviceIds.VENDOR_1478 && productId == DeviceIds.PRODUCT_61454) {
            knownDevice = SROC_CONTROLLER;
        // TrellisWare
        } else if (vendorId == DeviceIds.TRELLIS_VENDOR_ID && productId == DeviceIds.PRODUCT_42146 ||
                vendorId == DeviceIds.VENDOR_1317 && productId == DeviceIds.PRODUCT_42146) {
            // Product 42146 matches under either TRELLIS_VENDOR_ID or VENDOR_1317.
            knownDevice = TRELLIS_WARE;
        // Thales
        } else if (vendorId == DeviceIds.THALES_VENDOR_ID && productId == DeviceIds.THALES_148F_PRODUCT) {
            knownDevice = THALES_148F;
        } else if (vendorId == DeviceIds.THALES_VENDOR_ID && productId == DeviceIds.THALES_148CD_PRODUCT) {
            knownDevice = THALES_148CD;
        // Harris Falcon
        } else if (vendorId == DeviceIds.HARRIS_VENDOR_ID && productId == DeviceIds.FALCON_IV_PRODUCT) {
            knownDevice = HARRIS_FALCON_IV;
        } else if (vendorId == DeviceIds.HARRIS_VENDOR_ID && productId == DeviceIds.FALCON_III_PRODUCT) {
            knownDevice = HARRIS_FALCON_III;
        // Rover E
        } else if (vendorId == DeviceIds.ROVER_VENDOR_ID && productId == DeviceIds.ROVER_PRODUCT_ID) {
            knownDevice = ROVER_E;
            // Trimble GPS
        } else if (vendorId == DeviceIds.VENDOR_2462 && productId == DeviceIds.PRODUCT_4) {
            knownDevice = TRIMBLE_GPS;
        } else if (vendorId == DeviceIds.VENDOR_7531 &&  productId == DeviceIds.PRODUCT_260 ||
                vendorId == DeviceIds.VENDOR_6065 && productId == DeviceIds.PRODUCT_264 ) {
            // The two profiles below come from NetworkProfiles rather than this class, but they
            // receive the same id and serial writes after the chain.
            knownDevice = NetworkProfiles.COMPOSITE_GADGET;
        } else if (vendorId == DeviceIds.VENDOR_1659 && productId == DeviceIds.PRODUCT_9985 ||
                vendorId == DeviceIds.VENDOR_10290 && productId == DeviceIds.PRODUCT_401 ||
                vendorId == DeviceIds.VENDOR_10290 && productId == DeviceIds.PRODUCT_6417 ) {
            knownDevice = NetworkProfiles.USB_BRIDGE;
        // Microhard Radio
        } else if (vendorId == DeviceIds.VENDOR_8084 && productId == DeviceIds.PRODUCT_12290) {
            knownDevice = MICROHARD_RADIO;
        // MPU5 Radio
        } else if (vendorId == DeviceIds.VENDOR_6353 && (productId == DeviceIds.PRODUCT_20004 ||
                productId == DeviceIds.PRODUCT_20003 || productId == DeviceIds.PRODUCT_20034 ||
                productId == DeviceIds.PRODUCT_2019)) {
            // Vendor 6353 matches any one of four product ids here: 20004, 20003, 20034 or 2019.
            knownDevice = MPU5_RADIO;
        // Skydio Aircraft
        } else if (vendorId == DeviceIds.VENDOR_12697 && productId == DeviceIds.PRODUCT_540) {
            knownDevice = SKYDIO_AIRCRAFT;
        } else if (vendorId == DeviceIds.SADL_VENDOR_ID && productId == DeviceIds.SADL_PRODUCT_ID) {
            knownDevice = SADL_MICROLIGHT;
        } else if (vendorId == DeviceIds.VENDOR_14088 && productId == DeviceIds.PRODUCT_2) {
            knownDevice = TEAL_BLACK_WIDOW;
        }

        // The profile returned is a shared static object, so these assignments change it for every
        // later caller. A null or empty serial leaves the serial written by an earlier lookup in
        // place.
        if (knownDevice != null) {
            knownDevice.vendorId = vendorId;
            knownDevice.productId = productId;
            if (serial != null && !serial.isEmpty()) {
                knownDevice.serialNumber = serial;
            }
        }
        return knownDevice;
    }

    /**
     * Holds no per-instance state, so init and stop have nothing to set up or release.
     */
    @Override
    public void init(Context context) {

    }

    @Override
    public void stop() {

    }

    @Override
    public boolean detect(Collection<NetInterface> interfaces, HashMap<String, UsbDevice> usbDevices) {
        ArrayList<String> generatedNames = new ArrayList<>();
        // Devices are checked in the order discoverDevices returns them. Because the method
        // returns on the first match, other known devices are only handled by later calls.
        for (NetworkDevice device : NetworkDeviceManager.discoverDevices()) {
            NetworkDevice knownDevice = findKnownDevice(device.getVendorId(), device.getProductId(), device.serialNumber);
            if (knownDevice != null) {
                String name = knownDevice.name;
                // Suffixes 1 to 99 are tried. A name is skipped if NetworkDeviceManager already has it or
                // this call generated it. If all are taken, the loop still ends on the " 99" name.
                if (NetworkDeviceManager.findByLabel(name) != null) {
                    // If the network device name already exists, append a number
                    for(int i = 1; i < 100; i++) {
                        // For example, if "Microhard Radio" and "Microhard Radio 1" are both
                        // taken, the first free name is "Microhard Radio 2".
                        name = knownDevice.name + " " + i;
                        if (NetworkDeviceManager.findByLabel(name) == null && !generatedNames.contains(name)) {
                            // Found a unique name, add it to the list and break
                            generatedNames.add(name);
                            break;
                        }
                    }
                    // This renames a copy, so the shared template keeps its name for the next lookup.
                    knownDevice = new NetworkDevice(knownDevice.macAddress, knownDevice);
                    knownDevice.name = name;
                }
                // The registered device takes its MAC from the discovered device and everything
                // else from the profile, including any new name.
                NetworkDeviceManager.addDevice(new NetworkDevice(device.macAddress, knownDevice));
                return true;
            }
        }
        // Reached only when no discovered device has a known id pair.
        return false;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }


}
