/*
 * Builds a map of USB network devices, keyed by upper-case MAC address, by walking the sysfs USB
 * device tree, and records each file it touches or reads as a FileEvent. scanDevices does the main
 * pass: it finds each device's net/ethN or net/usbN interface, reads the MAC, derives a sibling
 * device directory from the path, and reads its uevent, serial and product files to fill a
 * DeviceEntry. It then adds devices from NetworkDeviceManager and from the shared devicesByMac map
 * whose MACs the scan did not find. getDeviceByMac and getDeviceByPath rerun the full scan on
 * every call, and the static scanLog keeps the last scan's events for export as shell commands or
 * JSON.
 */
package app.usb;

import android.util.Log;

import app.build.FileUtils;

import com.ralvaza.networkmonitor.MonitorService;

import net.dalvovio.NetworkDevice;
import network.NetworkDeviceManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class UsbDeviceScanner {

    public static final String TAG = "UsbDeviceScanner";
    /**
     * Static map of extra entries that are merged into every scan result for MACs the scan did not
     * find; scanDevices only reads it.
     */
    public static final Map<String, DeviceEntry> devicesByMac = new HashMap<>();
    /**
     * Ends with a separator, so names appended to rootPath + sysfsUsbPath need no extra separator.
     */
    public static final String sysfsUsbPath = File.separator + "sys" + File.separator + "bus" + File.separator + "usb" + File.separator + "devices" + File.separator;
    /**
     * Bound at which the device directory path is cut when deriving the sibling directory; null
     * means ":".
     */
    public static String macSeparator;

    /**
     * Prepended to the sysfs path when listing devices and when locating each device's uevent,
     * serial and product files.
     */
    public static String rootPath = "";
    /**
     * Null until the first scanDevices call, then replaced by each scan's event list.
     */
    public static List<FileEvent> scanLog = null;

    public static Map<String, DeviceEntry> scanDevices() {
        List<FileEvent> eventList = new ArrayList<>();

        Map<String, DeviceEntry> devices = new HashMap<>();
        //iterate sys/bus/usb/devices
        File usbDevicesDirectory = FileUtils.getFile(rootPath + sysfsUsbPath);
        // listFiles runs before the exists and canRead checks, which only log; a null result skips
        // the whole directory walk.
        File[] paths = usbDevicesDirectory.listFiles();

        if (!usbDevicesDirectory.exists()) {
            MonitorService.logMessage(rootPath + sysfsUsbPath + " Does not exist");
        }
        if (!usbDevicesDirectory.canRead()) {
            MonitorService.logMessage(rootPath + sysfsUsbPath + " Can not read");
        }

        if (paths != null)
            for (File path : paths) {
                // Only directories that contain a net subdirectory are examined, and each probed
                // path is recorded as TOUCHED whether or not it exists.
                File netDirectory = FileUtils.getFile(path, "net");
                eventList.add(new FileEvent(netDirectory, FileEvent.AccessType.TOUCHED, "net dir search"));
                if (netDirectory.exists()) {
                    File usbDeviceDir = null;
                    String interfaceName = null;
                    // Probes indexes 0 to 24, checking ethN before usbN at each index, and the
                    // first existing name ends the search; for example, with net/usb0 and net/eth1
                    // present, usb0 is chosen at i=0.
                    for (int i = 0; i < 25; i++) {
                        File ethFile = FileUtils.getFile(netDirectory, "eth" + i);
                        File usbFile = FileUtils.getFile(netDirectory, "usb" + i);
                        eventList.add(new FileEvent(ethFile, FileEvent.AccessType.TOUCHED, "eth exist"));
                        eventList.add(new FileEvent(usbFile, FileEvent.AccessType.TOUCHED, "usb exist"));
                        if (ethFile.exists()) {
                            usbDeviceDir = ethFile;
                            break;
                        } else if (usbFile.exists()) {
                            usbDeviceDir = usbFile;
                            break;
                        }
                    }
                    if (usbDeviceDir != null) {
                        interfaceName = usbDeviceDir.getName();
                        DeviceEntry foundDev = null;
                        // Skips an interface already recorded with device path /dev/<name>; sysfs
                        // entries are stored as /dev/ plus DEVNAME, so this matches only when
                        // DEVNAME equals the interface name.
                        for (DeviceEntry entry : devices.values()) {
                            if (entry.getDevicePath().equals("/dev/" + interfaceName)) {
                                foundDev = entry;
                                break;
                            }
                        }

                        if (foundDev == null) {
                            File addressFile = FileUtils.getFile(usbDeviceDir, "address");
                            eventList.add(new FileEvent(addressFile, FileEvent.AccessType.TOUCHED, "ensure we can access the mac address file"));
                            String macAddress = null;
                            if (addressFile.exists()) {
                                try {
                                    String data = FileUtils.readFile(addressFile);
                                    // Line separators are stripped and the value is upper-cased;
                                    // if the file is missing or unreadable, macAddress stays null
                                    // and no entry is added for this interface.
                                    macAddress = data.replace(System.lineSeparator(), "").toUpperCase();

                                    eventList.add(new FileEvent(addressFile, FileEvent.AccessType.READ, "read the mac address file"));
                                } catch (IOException ex) {
                                    MonitorService.logMessage("Unable to read mac address of " + addressFile.getAbsolutePath());
                                }
                            }
                            String realPath = path.getAbsolutePath();
                            String separator = macSeparator;
                            if (separator == null) {
                                separator = ":";
                            }
                            // The absolute directory path is cut using the sysfs prefix and the
                            // separator as bounds; the piece names a sibling under the same
                            // devices directory whose uevent, serial and product files are read.
                            realPath = FileUtils.extractBetween(realPath, rootPath + sysfsUsbPath, separator);

                            File sibling = FileUtils.getFile(usbDevicesDirectory, realPath);
                            eventList.add(new FileEvent(sibling, FileEvent.AccessType.TOUCHED, "parent file"));

                            File ueventFile = FileUtils.getFile(sibling, "uevent");

                            eventList.add(new FileEvent(ueventFile, FileEvent.AccessType.TOUCHED, "sibling uevent"));
                            if (ueventFile.exists()) {
                                String data = null;
                                try {
                                    data = FileUtils.readFile(ueventFile);
                                    eventList.add(new FileEvent(ueventFile, FileEvent.AccessType.READ, "read sibling uevent"));
                                } catch (IOException ex) {
                                    MonitorService.logMessage("unable to read file:" + ueventFile);
                                }
                                // Only uevent text that contains DEVNAME can produce an entry; the
                                // DEVNAME and PRODUCT values are each taken up to the line
                                // separator.
                                if (data != null && data.contains("DEVNAME")) {
                                    String deviceName = FileUtils.extractBetween(data, "DEVNAME=",
                                            System.lineSeparator());
                                    String productField = FileUtils.extractBetween(data, "PRODUCT=", System.lineSeparator());
                                    // PRODUCT is split on "/" and must have exactly three parts;
                                    // the first two are read as hex vendor and product IDs, so
                                    // "abc/12/100" gives vendorId 0xabc = 2748 and productId 0x12
                                    // = 18.
                                    String[] productParts = productField.split("/");

                                    Integer productId = null;
                                    Integer vendorId = null;
                                    String serial = null;
                                    String productName = null;
                                    if (productParts.length == 3) {
                                        //vendor, product, version pattern
                                        try {
                                            // A non-hex part leaves productId null (and vendorId
                                            // too if it fails first), so no entry is added for
                                            // this device.
                                            vendorId = Integer.decode("0x" + productParts[0]);
                                            productId = Integer.decode("0x" + productParts[1]);
                                        } catch (NumberFormatException ne) {
                                            Log.e(TAG, "Unable to get and convert product and vendor ID's to integers: " + data);
                                        }
                                        try {
                                            // serial and product are read from the sibling under
                                            // rootPath + sysfsUsbPath; a failed read leaves the
                                            // value null without logging and does not block the
                                            // entry.
                                            File serialFile = new File(rootPath + sysfsUsbPath, realPath);
                                            serialFile = new File(serialFile, "serial");
                                            serial = FileUtils.readFile(serialFile);
                                            serial = serial.replaceAll("\n", "");
                                        } catch (IOException ex) {

                                        }

                                        try {
                                            File nameFile = new File(rootPath + sysfsUsbPath, realPath);
                                            nameFile = new File(nameFile, "product");
                                            productName = FileUtils.readFile(nameFile);
                                            productName = productName.replaceAll("\n", "");
                                        } catch (IOException ex) {

                                        }
                                    }
                                    // An entry needs both IDs and a MAC, while serial and
                                    // productName may be null; its device path is /dev/ plus
                                    // DEVNAME and its stored path is the interface's net
                                    // directory.
                                    if (productId != null && vendorId != null && macAddress != null) {
                                        devices.put(macAddress.toUpperCase(Locale.US),
                                                new DeviceEntry("/dev/" + deviceName, productId, vendorId, serial, productName, interfaceName, macAddress, netDirectory.getAbsolutePath()));
                                    }
                                }
                            }
                        }
                    }
                }
            }

        // The merge order sets precedence: sysfs entries first, then NetworkDeviceManager devices
        // that have both a MAC and an interface name, then devicesByMac entries, each added only
        // for a MAC still missing.
        for (NetworkDevice device : NetworkDeviceManager.snapshotDevices()) {
            if (device.macAddress != null && !devices.containsKey(device.macAddress.toUpperCase(Locale.US)) && device.interfaceName != null)
                devices.put(device.macAddress.toUpperCase(Locale.US), new DeviceEntry(device));
        }

        for (DeviceEntry device : devicesByMac.values()) {
            if (device.getMacAddress() != null && !devices.containsKey(device.getMacAddress().toUpperCase(Locale.US))) {
                devices.put(device.getMacAddress().toUpperCase(Locale.US), device);
            }
        }

        // Assigned only at the end, so a scan that throws leaves the previous log in place.
        scanLog = eventList;

        return devices;
    }

    /**
     * Collects every uevent file inside each device directory, plus the first file whose name
     * contains "address" inside each net/ethN (N from 0 to 24), and returns each file's contents
     * upper-cased and keyed by File. Unreadable files are logged and left out, and unlike
     * scanDevices it does not probe usbN or record FileEvents.
     */
    public static Map<File, String> readUeventFiles() {
        Map<File, String> results = new HashMap<>();
        String ueventFileName = "uevent";
        File usbDevicesDirectory = FileUtils.getFile(rootPath + sysfsUsbPath);
        ArrayList<File> fileList = new ArrayList<>();
        File[] busFiles = usbDevicesDirectory.listFiles();
        if (busFiles != null)
            for (File busFile : busFiles) {
                if (busFile.isDirectory()) {
                    File[] underBusFiles = busFile.listFiles();
                    if (underBusFiles != null)
                        for (File file : underBusFiles) {
                            if (file.isDirectory() && file.getName().equals("net")) {
                                //collect the address file of each eth interface
                                for (int i = 0; i < 25; i++) {
                                    File testAddressFile = FileUtils.getFile(file, "eth" + i);
                                    if (testAddressFile.exists()) {
                                        // The filter matches any name containing "address", and
                                        // listFiles guarantees no order, so when several names
                                        // match, which one is taken is not fixed.
                                        File[] addressFile = testAddressFile.listFiles((dir, name) -> name.contains("address"));
                                        if (addressFile != null && addressFile.length > 0) {
                                            fileList.add(addressFile[0]);
                                        }
                                    }
                                }
                            } else if (file.getName().equals(ueventFileName)) {
                                fileList.add(file);
                            }
                        }
                }
            }
        for (File file : fileList) {
            try {
                String data = FileUtils.readFile(file);
                results.put(file, data.toUpperCase());
            } catch (IOException e) {
                Log.e(TAG, "Unable to read file: " + file.getName(), e);
            }
        }

        return results;

    }

    /**
     * Returns the list from the most recent scanDevices call itself, or null before any scan.
     */
    public static List<FileEvent> getScanLog() {
        return scanLog;
    }

    /**
     * Each lookup runs a full scanDevices pass, which also replaces scanLog; the MAC is
     * upper-cased with Locale.US to match the map keys.
     */
    public static DeviceEntry getDeviceByMac(String macAddress) {
        if (macAddress == null)
            return null;
        Map<String, DeviceEntry> devices = scanDevices();
        return devices.get(macAddress.toUpperCase(Locale.US));
    }

    public static DeviceEntry getDeviceByPath(String path) {
        // Also rescans on every call, compares device paths exactly (for sysfs entries, /dev/ plus
        // DEVNAME), and returns the first match in map iteration order, or null.
        Map<String, DeviceEntry> devices = scanDevices();
        for (DeviceEntry entry : devices.values()) {
            if (entry.getDevicePath().equals(path)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Records one file the scan touched or read, together with the reason; the export methods
     * inspect the file again when they are called, not when the event was recorded.
     */
    public static class FileEvent {
        public final File file;
        public final AccessType access;
        public final String description;

        public FileEvent(File file, AccessType access, String description) {
            this.file = file;
            this.access = access;
            this.description = description;
        }

        /**
         * Builds a shell line that recreates the file relative to the current directory, since
         * substring(1) drops the leading "/". A directory becomes mkdir -p, a readable file a
         * printf of its current contents with newlines, semicolons and carriage returns
         * backslash-escaped, and an existing unreadable file a touch; a missing file gives null.
         */
        public String toShellCommand() {
            if (file.isDirectory()) {
                return "mkdir -p " + file.toString().substring(1);
            } else {
                if (file.canRead()) {
                    return "printf " + readContents(file).replace("\n", "\\\\n").replace(";", "\\\\;").replace("\r", "\\\\r") + " > " + file.toString().substring(1);
                } else if (file.exists() && !file.canRead()) {
                    return "touch " + file.toString().substring(1);
                }
            }
            return null;
        }

        /**
         * Nests the fields under a "FileEvent" object; status, and for READ events the contents,
         * are read from disk at export time, and any exception yields an error message string
         * instead of JSON.
         */
        public String toJson() {
            try {
                JSONObject result = new JSONObject();
                JSONObject subResult = new JSONObject();
                result.put("FileEvent", subResult);
                subResult.put("file", file.toString());
                subResult.put("status", describeStatus(file));
                subResult.put("description", description);
                subResult.put("event", access);
                if (access == AccessType.READ)
                    subResult.put("info", readContents(file));

                return result.toString();
            } catch (Exception ex) {
                return "Error exporting file event:" + ex.getLocalizedMessage();
            }
        }

        /**
         * Never throws: a null, missing, unreadable or failing file returns a bracketed marker,
         * and a read failure returns its stack trace inside [ERROR] and [/ERROR].
         */
        public final String readContents(File file) {
            if (file == null)
                return "[NULL]";

            if (!file.exists())
                return "[DOES NOT EXIST]";

            if (file.canRead()) {
                try {
                    return FileUtils.readFile(file);
                } catch (Exception ex) {
                    StringWriter output = new StringWriter();
                    ex.printStackTrace(new PrintWriter(output));
                    return "[ERROR]" + output + "[/ERROR]";
                }
            }
            return "[CANT READ FILE]";
        }

        /**
         * Checks run in order (null, directory, missing, readable), so a directory reports
         * [DIRECTORY] before existence or readability is looked at.
         */
        public final String describeStatus(File file) {
            if (file == null)
                return "[NULL]";

            if (file.isDirectory())
                return "[DIRECTORY]";

            if (!file.exists())
                return "[DOES NOT EXIST]";

            if (file.canRead())
                return "[CAN READ]";

            return "[CAN NOT READ]";
        }

        public enum AccessType {
            TOUCHED,
            READ;

            public static AccessType[] all() {
                // Returns a new array on each call, so callers may change it without affecting
                // others.
                return new AccessType[]{TOUCHED, READ};
            }
        }
    }
}
