package app.detector;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.ralvaza.networkmonitor.MonitorService;

import app.usb.DeviceEntry;
import app.usb.UsbDeviceScanner;

import network.NetworkDeviceManager;
import net.dalvovio.NetInterface;
import net.dalvovio.NetInterfaceUtils;
import net.dalvovio.NetworkDevice;

import java.util.Collection;
import java.util.HashMap;

/**
 * Moves a saved device's settings onto a non-wifi interface with a random MAC, matching by the USB
 * ids registered for that MAC.
 */
public class RandomMacDetector implements DetectorManager.Detector {
    public static final String TAG = "RandomMacDetector";

    @Override
    public void init(Context context) {

    }

    @Override
    public void stop() {

    }

    @Override
    public boolean detect(Collection<NetInterface> interfaces, HashMap<String, UsbDevice> usbDevices) {
        try {
            // Any exception ends the whole scan. It is logged and detect returns false, so later
            // interfaces wait for the next call.
            for (NetInterface netInterface : interfaces ) {
                String mac = NetInterfaceUtils.formatMac(netInterface.getHardwareAddress());
                if (NetworkDevice.isRandomMac(mac)) {
                    // Wifi interfaces are left to WifiDetector, which tests the same wlan name
                    // prefix.
                    if (!WifiDetector.isWifiInterface(netInterface)) {
                        MonitorService.logMessage("Checking: " + netInterface.getName() + " " + mac);
                        if (handleRandomMac(netInterface)) {
                            // If random mac was canged stop geting the other interfaces and exit
                            return true;
                        }
                    }
                }
            }

        } catch (Exception e) {
            MonitorService.logMessage("error during refresh " + e.getLocalizedMessage());
        }
        return false;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    /**
     * Looks up the USB ids registered for the interface's MAC address and, if a saved device
     * has the same ids and no interface has its MAC, re-adds that device under the interface's
     * current MAC.
     * @param netInterface - the interface to check.
     * @return true if a device was replaced.
     */
    public final boolean handleRandomMac(NetInterface netInterface) {
        String mac = NetInterfaceUtils.getMacAddress(netInterface);
        if (mac != null && !mac.isEmpty()) {
            DeviceEntry deviceEntry = UsbDeviceScanner.getDeviceByMac(mac);
            if (deviceEntry != null) {
                // The first saved device with both ids is used, and any others sharing those ids
                // are never moved. It stays where it is while an interface still has its MAC.
                NetworkDevice knownRndis = findDeviceByIds(deviceEntry.getVendorId(), deviceEntry.getProductId());
                if (knownRndis != null && NetInterfaceUtils.getInterfaceFor(knownRndis) == null) {
                    MonitorService.logMessage("found a device with a random mac address: " + netInterface.getName());
                    NetworkDevice randomMacDevice = new NetworkDevice(mac, knownRndis);
                    MonitorService.logMessage("Removing Network Device: " + knownRndis.macAddress);
                    // Removing by the old MAC before adding leaves one entry for the device rather
                    // than two.
                    NetworkDeviceManager.removeDevice(knownRndis.macAddress);
                    MonitorService.logMessage("Adding Network Device:" + randomMacDevice.macAddress);
                    NetworkDeviceManager.addDevice(randomMacDevice);
                    // Without an app context the broadcast is skipped, but the replacement stands
                    // and true is still returned.
                    Intent refreshNetworkIntent = new Intent("com.ralvaza.networkmonitor.REFRESH_NETWORK");
                    Context appContext = MonitorService.getAppContext();
                    if (appContext != null) {
                        appContext.sendBroadcast(refreshNetworkIntent);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Order follows snapshotDevices. Returns null when no saved device has both ids.
     */
    public static NetworkDevice findDeviceByIds(int vendorId, int productId) {
        for (NetworkDevice networkDevice : NetworkDeviceManager.snapshotDevices()) {
            if (networkDevice.getVendorId() == vendorId && networkDevice.getProductId() == productId) {
                return networkDevice;
            }
        }
        return null;
    }
}
