/*
 * Registers a fixed "wifi" device as soon as any discovered device sits on a wlan interface. The
 * registered device always uses the formatted NetInterface.WLAN0_MAC, whichever wlan interface
 * triggered it. Any existing entry with that MAC is removed first, so repeated calls replace it
 * rather than add a duplicate.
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

public class WifiDetector implements DetectorManager.Detector {
    public static final String TAG = "WifiDetector";

    @Override
    public void init(Context context) {

    }

    @Override
    public void stop() {

    }

    @Override
    public boolean detect(Collection<NetInterface> interfaces, HashMap<String, UsbDevice> usbDevices) {
        for(NetworkDevice networkDevice : NetworkDeviceManager.discoverDevices()) {
            if (isWifiInterface(networkDevice.getNetInterface())) {
                NetworkDevice wlan = new NetworkDevice(NetInterfaceUtils.formatMac(NetInterface.WLAN0_MAC), "wifi", new NetworkDevice.CotType[] { NetworkDevice.CotType.COT_BOTH }, NetworkDevice.AddressMode.NONE, null, null, null, true);
                //replaces any existing device with the wlan0 mac
                NetworkDeviceManager.removeDevice(wlan.macAddress);
                NetworkDeviceManager.addDevice(wlan);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    /**
     * Returns false for a null interface. Otherwise the test is a case-sensitive check that the
     * name starts with "wlan", so "wlan0" and "wlan1" both count.
     */
    public static boolean isWifiInterface(NetInterface netInterface) {
        if (netInterface == null) {
            return false;
        }
        return netInterface.getName().startsWith("wlan");
    }
}
