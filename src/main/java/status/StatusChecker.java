package status;

import net.dalvovio.NetInterface;
import net.dalvovio.NetInterfaceUtils;
import net.dalvovio.NetworkDevice;
import net.dalvovio.NetworkDevice.AddressMode;

import network.NetworkDeviceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the live state of a device from its interface.
 */
public class StatusChecker {

    /** Interfaces of the device itself (wifi, cell), by name, with their technology. */
    public static final Map<String, String> internalInterfaces = new ConcurrentHashMap<>();

    public static void registerInternalInterface(String ifname, String technology) {
        internalInterfaces.put(ifname, technology);
    }

    /**
     * Returns a copy of the device with its live status and current IPv4 address; with apply, an
     * unconfigured device gets its configuration applied again.
     */
    public static NetworkDevice checkStatus(NetworkDevice device, boolean apply) {
        NetworkDevice checked = new NetworkDevice(device.macAddress, device);
        if (device.isIgnored()) {
            checked.status = NetworkStatus.Ignored;
            return checked;
        }
        NetInterface ni = NetInterfaceUtils.getInterfaceFor(device);
        if (ni == null) {
            checked.status = NetworkStatus.NotPresent;
            return checked;
        }
        try {
            checked.interfaceName = ni.getName();
            checked.ipAddress = NetInterfaceUtils.getIpv4Address(ni);
            if (device.addressMode == AddressMode.NONE || internalInterfaces.containsKey(ni.getName())) {
                checked.status = NetworkStatus.Unmanaged;
            } else if (device.isDisabled() || !ni.isUp()) {
                checked.status = NetworkStatus.Inactive;
            } else if (device.addressMode == AddressMode.STATIC
                    ? device.ipAddress == null || !device.ipAddress.equals(checked.ipAddress)
                    : checked.ipAddress == null) {
                checked.status = NetworkStatus.Unconfigured;
                if (apply) {
                    NetworkDeviceManager.applyConfig(device);
                }
            } else {
                checked.status = NetworkStatus.Active;
            }
        } catch (Exception e) {
            checked.status = NetworkStatus.Error;
        }
        return checked;
    }
}
