package app.detector;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import network.NetworkDeviceManager;
import net.dalvovio.NetInterface;
import net.dalvovio.NetworkDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class TacLinkDetector implements DetectorManager.Detector {
    public static final String TAG = "TacLinkDetector";

    /**
     * Returns a new profile object on each call, so the renaming in detect changes only this
     * call's copy and never the name used by later calls.
     */
    public static NetworkDevice findTacLinkDevice(int vendorId, int productId) {
        if (vendorId == DeviceIds.VENDOR_8860 && productId == DeviceIds.PRODUCT_1) {
            return new NetworkDevice("00:00:00:00:00:00", "TACLINK-10.0.0.1", new NetworkDevice.CotType[] { NetworkDevice.CotType.COT_BOTH }, NetworkDevice.AddressMode.STATIC, "10.0.0.1", "255.0.0.0", null, true);
        }
        return null;
    }


    @Override
    public boolean detect(Collection<NetInterface> interfaces, HashMap<String, UsbDevice> usbDevices) {
        ArrayList<String> generatedNames = new ArrayList<>();
        for (NetworkDevice device : NetworkDeviceManager.discoverDevices()) {
            NetworkDevice knownDevice = findTacLinkDevice(device.getVendorId(), device.getProductId());
            if (knownDevice != null) {
                String name = knownDevice.name;
                if (NetworkDeviceManager.findByLabel(name) != null) {
                    // If the network device name already exists, append a number
                    for(int i = 1; i < 100; i++) {
                        name = knownDevice.name + " " + i;
                        if (NetworkDeviceManager.findByLabel(name) == null && !generatedNames.contains(name)) {
                            // Found a unique name, add it to the list and break
                            generatedNames.add(name);
                            break;
                        }
                    }
                    knownDevice.name = name;
                }
                NetworkDeviceManager.addDevice(new NetworkDevice(device.macAddress, knownDevice));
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
