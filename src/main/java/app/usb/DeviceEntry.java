/*
 * Immutable record of one USB network device, filled either field by field or from a saved
 * NetworkDevice. The getters return the fields as they are.
 */
package app.usb;

import net.dalvovio.NetworkDevice;

/**
 * One USB network device found in sysfs: its device node, USB ids and names, and the interface
 * and MAC address it brings.
 */
public class DeviceEntry {
    public final String devicePath;
    /**
     * The ids are stored as given; a NetworkDevice whose ids were never set passes its default of
     * -1.
     */
    public final int productId;
    public final int vendorId;
    public final String serialNumber;
    public final String productName;
    public final String networkInterfaceName;
    public final String macAddress;
    public final String usbDevicePath;

    public DeviceEntry(String devicePath, int productId, int vendorId, String serialNumber, String productName,
                       String networkInterfaceName, String macAddress, String usbDevicePath) {
        this.devicePath = devicePath;
        this.productId = productId;
        this.vendorId = vendorId;
        this.serialNumber = serialNumber;
        this.productName = productName;
        this.networkInterfaceName = networkInterfaceName;
        this.macAddress = macAddress;
        this.usbDevicePath = usbDevicePath;
    }

    public DeviceEntry(NetworkDevice device) {
        // The device key stands in as the device path, and usbDevicePath stays null because a
        // NetworkDevice carries no USB path.
        this(device.deviceKey, device.productId, device.vendorId, device.serialNumber, device.productName,
                device.interfaceName, device.macAddress, null);
    }

    public String getDevicePath() {
        return devicePath;
    }

    public int getProductId() {
        return productId;
    }

    public int getVendorId() {
        return vendorId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getProductName() {
        return productName;
    }

    public String getNetworkInterfaceName() {
        return networkInterfaceName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getUsbDevicePath() {
        return usbDevicePath;
    }
}
