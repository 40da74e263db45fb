/*
 * Registers one cellular device when any discovered device is on an interface whose name starts
 * with rmnet_data; both detect arguments are ignored.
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

public class CellDetector implements DetectorManager.Detector {
    public static final String TAG = "CellDetector";

    @Override
    public boolean detect(Collection<NetInterface> interfaces, HashMap<String, UsbDevice> usbDevices) {
        for (NetworkDevice device : NetworkDeviceManager.discoverDevices()) {
            if (device.getNetInterface().getName().startsWith("rmnet_data")) {
                // The MAC always comes from NetInterface.CELL0_MAC through formatMac, so every
                // detection produces the same key.
                NetworkDevice dev = new NetworkDevice(
                        NetInterfaceUtils.formatMac(NetInterface.CELL0_MAC),
                        "cellular",
                        new NetworkDevice.CotType[]{
                                NetworkDevice.CotType.COT_BOTH
                        },
                        NetworkDevice.AddressMode.NONE,
                        null,
                        null,
                        null,
                        true
                );
                // Removing by that MAC before adding replaces an earlier cellular entry instead of
                // leaving two; the loop stops at the first rmnet_data match.
                NetworkDeviceManager.removeDevice(dev.macAddress);
                NetworkDeviceManager.addDevice(dev);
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

    @Override
    public boolean isBlocking() {
        return false;
    }
}
