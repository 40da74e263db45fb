/*
 * Registers unmanaged network interfaces that sit behind a USB adapter with VENDOR_ID and a BDAT
 * product ID. For each such interface, detect finds the uevent entry that mentions the interface's
 * MAC and derives a parent device path from that entry's file path. It then reads vendor and
 * product IDs from the PRODUCT= line of DEVNAME entries under that path. findKnownDevice maps
 * those IDs to one of the static templates, and NetworkDeviceManager receives a device that pairs
 * the MAC with that template.
 */
package app.detector;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import app.usb.UsbDeviceScanner;
import network.NetworkDeviceManager;
import net.dalvovio.NetInterface;
import net.dalvovio.NetInterfaceUtils;
import net.dalvovio.NetworkDevice;
import app.build.FileUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BdatDeviceDetector implements DetectorManager.Detector {
    public static final String TAG = "BdatDeviceDetector";

    /**
     * VENDOR_ID with BDAT_PRODUCT_ID or BDAT_ALT_PRODUCT_ID only gates detect on the USB list; the
     * remaining product IDs are matched by findKnownDevice against IDs parsed from uevent text.
     */
    public static final int VENDOR_ID = 10836;
    public static final int BDAT_PRODUCT_ID = 1032;
    public static final int BDAT_ALT_PRODUCT_ID = 1184;

    public static final int ROVER_P_PRODUCT_ID = 1084;
    public static final int ROVER_P_ALT_PRODUCT_ID = 1080;
    public static final int CABLE_117G_PRODUCT_ID = 1056;
    public static final int TNR_PRODUCT_ID = 1168;
    public static final int ROVER_E_PRODUCT_ID = 1192;

    public static final NetworkDevice ROVER_P = new NetworkDevice(
            "00:00:00:00:00:00",
            "ROVER-P",
            new NetworkDevice.CotType[]{
                    NetworkDevice.CotType.ISRV_SIR
            },
            NetworkDevice.AddressMode.STATIC,
            "192.168.50.200",
            "255.255.255.0",
            null,
            true
    );
    public static final NetworkDevice ROVER_E = new NetworkDevice(
            "00:00:00:00:00:00",
            "ROVER-E",
            new NetworkDevice.CotType[]{
                    NetworkDevice.CotType.ISRV_SIR
            },
            NetworkDevice.AddressMode.STATIC,
            "192.168.80.200",
            "255.255.255.0",
            null,
            true
    );

    public static final NetworkDevice TNR = new NetworkDevice(
            "00:00:00:00:00:00",
            "Tactical Network ROVER (TNR)",
            new NetworkDevice.CotType[]{
                    NetworkDevice.CotType.COT_BOTH
            },
            NetworkDevice.AddressMode.STATIC,
            "192.168.80.200",
            "255.255.255.0",
            null,
            true
    );

    /**
     * Unlike the other templates, this one uses AddressMode.NONE with no address or mask, and
     * detect uses its "BDAT 117G " name prefix to find older cable entries.
     */
    public static final NetworkDevice CABLE_117G = new NetworkDevice(
            "00:00:00:00:00:00",
            "BDAT 117G Cable",
            new NetworkDevice.CotType[]{
                    NetworkDevice.CotType.COT_BOTH
            },
            NetworkDevice.AddressMode.NONE,
            null,
            null,
            null,
            true
    );

    /**
     * Returns null for any other vendor and for unlisted product IDs, including both BDAT adapter
     * IDs; both ROVER_P IDs map to the same template. Example: vendor 10836 with product 1184
     * gives null.
     */
    public static NetworkDevice findKnownDevice(int vendorId, int productId) {
        if (vendorId == VENDOR_ID) {
            if (productId == ROVER_P_PRODUCT_ID || productId == ROVER_P_ALT_PRODUCT_ID) {
                return ROVER_P;
            } else if (productId == CABLE_117G_PRODUCT_ID) {
                return CABLE_117G;
            } else if (productId == ROVER_E_PRODUCT_ID) {
                return ROVER_E;
            } else if (productId == TNR_PRODUCT_ID) {
                return TNR;
            }
        }
        return null;
    }

    /**
     * Returns true once the first qualifying USB device has been handled, whether or not any
     * interface was added, and false when none is attached.
     */
    @Override
    public synchronized boolean detect(Collection<NetInterface> interfaces, HashMap<String, UsbDevice> usbDevices) {

        for (UsbDevice device : usbDevices.values()) {
            if (device.getVendorId() == VENDOR_ID && (device.getProductId() == BDAT_PRODUCT_ID || device.getProductId() == BDAT_ALT_PRODUCT_ID)) {
                //get the file paths and data
                Map<File, String> ueventContents = UsbDeviceScanner.readUeventFiles();

                for (NetInterface intf : interfaces) {

                    String mac = NetInterfaceUtils.getMacAddress(intf);

                    // Interfaces whose MAC NetworkDeviceManager already knows are skipped, so they
                    // are not registered again.
                    if (NetworkDeviceManager.findDeviceByMac(mac) != null)
                        continue;

                    //check to see if we have a null mac address
                    if (mac == null)
                        continue;

                    //find the file whose data mentions this mac address
                    File foundFile = null;
                    File toFind;
                    // The first entry whose text contains the MAC wins; contains is
                    // case-sensitive, so the MAC's case and separators must match the uevent text
                    // exactly.
                    for (Map.Entry<File, String> entry : ueventContents.entrySet()) {
                        if (entry.getValue().contains(mac)) {
                            foundFile = entry.getKey();
                            break;
                        }
                    }

                    // An interface whose MAC no entry mentions is skipped, and later interfaces
                    // are still checked.
                    if (foundFile == null) {
                        //no file mentions this mac address
                        continue;

                    } else {
                        //derive the parent device path from the path of the found file
                        String devicePath = foundFile.getAbsolutePath().substring(0, foundFile.getAbsolutePath().indexOf(UsbDeviceScanner.macSeparator != null ? UsbDeviceScanner.macSeparator : ":"));
                        // The device path is the found file's absolute path cut before the first
                        // macSeparator, or ':' when that is null, then shortened by two characters
                        // when longer than three. Example: /a/b/1-1.2:1.0/net becomes /a/b/1-1.2
                        // and then /a/b/1-1, so the search below also covers paths such as
                        // /a/b/1-1.3.
                        toFind = devicePath.length() > 3 ? FileUtils.getFile(devicePath.substring(0, devicePath.length() - 2)) : FileUtils.getFile(devicePath);
                    }

                    // Declared outside the entry loop, but cleared for each entry, so IDs parsed
                    // from an earlier entry never carry over when a later entry fails to parse.
                    Integer vendorId = null;
                    Integer productId = null;

                    //read the vendor/product IDs from the PRODUCT= line of the entries below the device path that contain DEVNAME
                    for (File file : ueventContents.keySet()) {

                        // This is a substring test on absolute paths, so any entry whose path
                        // contains toFind's path matches, not only its direct children.
                        if (file.getAbsolutePath().contains(toFind.getAbsolutePath())) {

                            if (ueventContents.get(file).contains("DEVNAME")) {
                                vendorId = productId = null;
                                // The PRODUCT= value must split on '/' into exactly three parts,
                                // and the first two are parsed as hex by prefixing 0x. Example:
                                // 2a54/43c/100 gives vendor 10836 and product 1084, which
                                // findKnownDevice maps to ROVER_P.
                                String productField = FileUtils.extractBetween(ueventContents.get(file), "PRODUCT=", System.lineSeparator());
                                String[] productParts = productField.split("/");
                                if (productParts.length == 3) {
                                    try {
                                        vendorId = Integer.decode("0x" + productParts[0]);
                                        productId = Integer.decode("0x" + productParts[1]);
                                    } catch (NumberFormatException e) {
                                        Log.e(TAG, "Unable to get and convert product and vendor ID's to integers: " + ueventContents.get(file));
                                    }
                                }

                                // A missing, short or unparsable PRODUCT field skips only this
                                // entry; later entries are still read.
                                if (vendorId == null || productId == null)
                                    continue;

                                NetworkDevice known = findKnownDevice(vendorId, productId);

                                if (known != null) {


                                    if (known.equals(CABLE_117G)) {
                                        //remove existing 117G cable entries that no longer have an interface
                                        for (NetworkDevice knownDev : NetworkDeviceManager.snapshotDevices()) {
                                            if (knownDev.name != null && knownDev.name.startsWith("BDAT 117G ")) {
                                                NetInterface netIntf = NetInterfaceUtils.getInterfaceFor(knownDev);
                                                if (netIntf == null) {
                                                    Log.d(TAG, "found an existing entry for a 117G cable");
                                                    NetworkDeviceManager.removeDevice(knownDev.macAddress);
                                                }
                                            }
                                        }
                                    }
                                    // This runs for each matching entry under the path, each time
                                    // pairing this interface's MAC with the matched template.
                                    NetworkDeviceManager.addDevice(new NetworkDevice(mac, known));
                                }
                            }
                        }
                    }
                }
                // Returning here ends detect after the first qualifying USB device, so other
                // attached BDAT adapters are not examined in this pass.
                return true;
            }
        }

        return false;
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public void stop() {

    }

    /**
     * Returning false means this detector never makes DetectorManager skip a pass.
     */
    @Override
    public boolean isBlocking() {
        return false;
    }
}
