/*
 * Sets up an Ultralink modem from a network interface whose MAC begins with c0:ff:ee together with
 * a connected USB device whose product name is "Ultralink Modem". configureUltralink takes that
 * USB device's serial, uses buildAddress to derive a static address (last octet 2) and gateway
 * (last octet 1), and registers the device under the label "Ultralink". detect returns true for
 * the first interface that gets configured.
 */
package app.detector;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import network.NetworkDeviceManager;
import net.dalvovio.NetInterface;
import net.dalvovio.NetInterfaceUtils;
import net.dalvovio.NetworkDevice;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

public class UltralinkDetector implements DetectorManager.Detector {
    public static final String TAG = "UltralinkDetector";

    /* Start Ultralink device entry */
    public static final String DEVICE_NAME = "Ultralink Modem";
    public static final String OUI_PREFIX = "c0:ff:ee";
    public static final int PRODUCT_ID_1 = 0x00000001;
    public static final int PRODUCT_ID_2 = 0x00000002;
    /* End Ultralink device entry */

    @Override
    public void init(Context context) {

    }

    @Override
    public void stop() {

    }

    @Override
    public boolean detect(Collection<NetInterface> interfaces, HashMap<String, UsbDevice> usbDevices) {
        Collection<UsbDevice> connectedDevices = usbDevices.values();
        for (NetInterface netInterface : interfaces) {
            String mac = NetInterfaceUtils.getMacAddress(netInterface);
            if (configureUltralink(mac, connectedDevices)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    private static String buildAddress(String mac, String serial, int offset) {
        String subnet;
        try {
            int lastOctets = Integer.parseInt(serial);
            if (mac.equalsIgnoreCase("c0:ff:ee:00:00:01")) {
                subnet = "192.168.40." + offset;
            } else {
                subnet = "10." + ((lastOctets >> 8) & 0xff) + "." + (lastOctets & 0xff) + "." + offset;
            }
        } catch (Exception e) {
            return "";
        }
        return subnet;
    }

    private boolean configureUltralink(String mac, Collection<UsbDevice> usbDeviceList) {
        if (mac == null || !mac.toLowerCase(Locale.US).startsWith(OUI_PREFIX)) {
            return false;
        }

        String serial = null;
        // The loop does not break, so if several modems are attached, the last matching device's
        // serial is used.
        for (UsbDevice usbDevice : usbDeviceList) {
            String productName = usbDevice.getProductName();
            if (productName != null && productName.equalsIgnoreCase(DEVICE_NAME)) {
                serial = usbDevice.getSerialNumber();
            }
        }
        if( serial == null ){
            return false;
        }
        String ip = buildAddress(mac, serial, 2);
        // An empty address means the serial failed to parse. The gateway is built from the same
        // serial, so it cannot fail separately.
        if (ip.isEmpty()) {
            return false;
        }

        String gateway = buildAddress(mac, serial, 1);
        NetworkDevice networkDevice = new NetworkDevice(mac, "Ultralink",
                new NetworkDevice.CotType[] {NetworkDevice.CotType.COT_BOTH},
                NetworkDevice.AddressMode.STATIC, ip, "255.255.255.0", gateway, false);
        NetworkDeviceManager.addDevice(networkDevice);
        return true;
    }
}
