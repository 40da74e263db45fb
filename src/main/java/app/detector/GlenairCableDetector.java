/*
 * Identifies cables by MAC prefix among the devices NetworkDeviceManager discovers, ignoring both
 * detect arguments, and registers the first match with the template for its prefix. All four
 * templates use a static address and mask, and GA_TNR2E and GA_TACE share the same address. detect
 * returns true only when it has added a device.
 */
package app.detector;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import network.NetworkDeviceManager;
import net.dalvovio.NetInterface;
import net.dalvovio.NetworkDevice;

import java.util.Collection;
import java.util.HashMap;

public class GlenairCableDetector implements DetectorManager.Detector {
    public static final String TAG = "GlenairCableDetector";

    public static final NetworkDevice GA_JIMC_P2 = new NetworkDevice(
            "00:00:00:00:00:00",
            "GA-JIMC-P2",
            new NetworkDevice.CotType[]{
                    NetworkDevice.CotType.COT_BOTH
            },
            NetworkDevice.AddressMode.STATIC,
            "192.168.101.200",
            "255.255.255.0",
            null,
            true
    );

    public static final NetworkDevice GA_TNR2E = new NetworkDevice(
            "00:00:00:00:00:00",
            "GA-TNR2e",
            new NetworkDevice.CotType[]{
                    NetworkDevice.CotType.COT_BOTH
            },
            NetworkDevice.AddressMode.STATIC,
            "192.168.80.200",
            "255.255.255.0",
            null,
            true
    );

    public static final NetworkDevice GA_BATS_D = new NetworkDevice(
            "00:00:00:00:00:00",
            "GA-BATS-D",
            new NetworkDevice.CotType[]{
                    NetworkDevice.CotType.COT_BOTH
            },
            NetworkDevice.AddressMode.STATIC,
            "192.168.125.2",
            "255.255.255.0",
            null,
            true
    );

    public static final NetworkDevice GA_TACE = new NetworkDevice(
            "00:00:00:00:00:00",
            "GA-TACe",
            new NetworkDevice.CotType[]{
                    NetworkDevice.CotType.COT_BOTH
            },
            NetworkDevice.AddressMode.STATIC,
            "192.168.80.200",
            "255.255.255.0",
            null,
            true
    );

    @Override
    public boolean detect(Collection<NetInterface> interfaces, HashMap<String, UsbDevice> usbDevices) {

        boolean cableFound = false;

        for (NetworkDevice ND : NetworkDeviceManager.discoverDevices()) {

            //check to see if we have a null mac address
            String mac = ND.macAddress != null ? ND.macAddress.toUpperCase() : null;
            Log.d(TAG, "found mac address: " + mac);
            if (mac == null)
                continue;

            // Prefixes are plain text matches that include the first digit of the fifth octet.
            // Example: cc:d3:9d:71:8a:01 becomes CC:D3:9D:71:8A:01 and matches the GA_TNR2E
            // prefix, while CC:D3:9D:71:4A:01 gives GA_TACE.
            if (mac.startsWith("CC:D3:9D:73:8")) {
                NetworkDeviceManager.addDevice(new NetworkDevice(mac, GA_JIMC_P2));
            } else if (mac.startsWith("CC:D3:9D:71:8")) {
                NetworkDeviceManager.addDevice(new NetworkDevice(mac, GA_TNR2E));
            } else if (mac.startsWith("CC:D3:9D:72:9")) {
                NetworkDeviceManager.addDevice(new NetworkDevice(mac, GA_BATS_D));
            } else if (mac.startsWith("CC:D3:9D:71:4")) {
                NetworkDeviceManager.addDevice(new NetworkDevice(mac, GA_TACE));
            } else
                continue;

            // Only one cable is added per call, because the loop ends at the first matching MAC
            // even if other discovered devices would match.
            cableFound = true;
            break;
        }

        return cableFound;
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public void stop() {

    }

    /**
     * This detector never holds back a detection pass.
     */
    @Override
    public boolean isBlocking() {
        return false;
    }
}
