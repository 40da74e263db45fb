/*
 * Sets up a STAWCR device from a network interface together with a USB device. For each interface
 * whose MAC begins with c0:ff:ef, configureStawcr looks for a connected USB device whose product
 * name is "STAWCR 1". It then derives a static address and gateway from the last two digits of
 * that device's serial and registers the result with NetworkDeviceManager. detect stops at the
 * first interface that gets configured.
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

public class StawcrDetector implements DetectorManager.Detector {
    public static final String TAG = "STAWCRDetector";

    static final public String DEVICE_NAME = "STAWCR 1";
    static final public String OUI_PREFIX = "c0:ff:ef";
    static final public int SUBNET_OFFSET_DEFAULT = 0;
    static final public int SUBNET_OFFSET_ALT = 1;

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
            if (configureStawcr(mac, connectedDevices)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    public final boolean configureStawcr(String mac, Collection<UsbDevice> usbDeviceList) {
        // The prefix test lowercases the MAC first, so "C0:FF:EF:..." matches as well.
        if (mac == null || !mac.toLowerCase(Locale.US).startsWith(OUI_PREFIX)) {
            return false;
        }

        String serial = null;
        // The loop does not break, so if several USB devices are named "STAWCR 1", the serial of
        // the last one in iteration order is used.
        for (UsbDevice usbDevice : usbDeviceList) {
            String productName = usbDevice.getProductName();
            if (productName != null && productName.equalsIgnoreCase(DEVICE_NAME)) {
                serial = usbDevice.getSerialNumber();
            }
        }
        if (serial == null ){
            return false;
        }
        String ip = buildAddress(mac, serial, SUBNET_OFFSET_DEFAULT);
        // An empty result means the serial could not be parsed. The gateway parses the same
        // digits, so it only needs checking once.
        if (ip.isEmpty()) {
            return false;
        }

        String gateway = buildAddress(mac, serial, SUBNET_OFFSET_ALT);
        NetworkDevice networkDevice = new NetworkDevice(mac, DEVICE_NAME,
                new NetworkDevice.CotType[] {NetworkDevice.CotType.COT_BOTH},
                NetworkDevice.AddressMode.STATIC, ip, "255.255.255.0", gateway, false);
        NetworkDeviceManager.addDevice(networkDevice);
        return true;
    }

    /**
     * Builds a 192.168.5.x address from the last two digits of the USB serial number.
     *
     * @param mac - not used.
     * @param serial - the USB serial number.
     * @param offset - SUBNET_OFFSET_ALT uses the digits as they are, anything else adds 100.
     * @return String - the address, or an empty string if the serial can't be parsed.
     */
    public static String buildAddress(String mac, String serial, int offset) {
        String subnet;
        try {
            // A serial shorter than two characters makes substring throw, and non-digit characters
            // make parseInt throw. Both cases are caught below and give the empty string.
            int lastOctets = Integer.parseInt(serial.substring(serial.length() - 2));
            if (offset == SUBNET_OFFSET_ALT) {
                subnet = "192.168.5." + lastOctets;
            }
            else {
                subnet = "192.168.5." + (100 + lastOctets);
            }
        } catch (Exception e) {
            return "";
        }
        return subnet;
    }
}
