/*
 * Builds a fake sysfs tree under a temporary root and checks how UsbDeviceScanner reads it. The
 * first test checks that a device comes back keyed by its upper-case MAC with its fields parsed.
 * It also checks that the scan log replays as shell commands and reads back as JSON. The second
 * test checks that malformed uevent files, or a missing address file, leave a device out of the
 * result.
 */
package app.usb;

import static app.detector.DetectorsTest.put;
import static app.detector.DetectorsTest.sys;
import static org.junit.Assert.*;

import com.ralvaza.networkmonitor.Host;

import java.io.File;
import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbDeviceScannerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    String usb;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.mountStorage(tmp.newFolder("sd"));
        // rootPath is static and must be set before any scan so that every sysfs path resolves
        // inside the temporary folder; usb is the devices directory below it.
        UsbDeviceScanner.rootPath = tmp.newFolder("root").getPath();
        usb = UsbDeviceScanner.rootPath + "/sys/bus/usb/devices/";
    }

    @Test
    public void scanGivesEntriesByUpperCaseMacAndExportsItsLog() throws Exception {
        // As the expected log further down shows, this creates 1-1/uevent and
        // 1-1:1.0/net/eth5/address.
        sys("1-1", "eth5", "c0:ff:ee:00:00:07", "1d6b/104");
        put(usb + "1-1/serial", "SN42\n");
        put(usb + "1-1/product", "Gadget\n");
        Map<String, DeviceEntry> found = UsbDeviceScanner.scanDevices();
        assertEquals(Collections.singleton("C0:FF:EE:00:00:07"), found.keySet());
        DeviceEntry e = found.get("C0:FF:EE:00:00:07");
        // Both ids are parsed as hex from PRODUCT=1d6b/104/100: 0x1d6b is 7531 and 0x104 is 260.
        // The device path is "/dev/" plus the DEVNAME.
        assertEquals("/dev/bus/usb/001/002 7531 260 SN42 Gadget eth5 " + usb + "1-1:1.0/net",
                e.getDevicePath() + " " + e.getVendorId() + " " + e.getProductId() + " " + e.getSerialNumber()
                        + " " + e.getProductName() + " " + e.getNetworkInterfaceName() + " " + e.getUsbDevicePath());
        // the log replays as shell commands relative to /, and reads as JSON
        String sh = "", json = "";
        for (UsbDeviceScanner.FileEvent f : UsbDeviceScanner.getScanLog()) {
            String c = f.toShellCommand();
            if (c != null)
                sh += c.replace(usb.substring(1), "D/") + "\n";
            JSONObject j = new JSONObject(f.toJson()).getJSONObject("FileEvent");
            if (f.file.getName().matches("address|eth0"))
                json += j.get("status") + " " + j.get("event") + " " + j.optString("info", "-") + ",";
        }
        // In the Java source, "\\\\n" becomes a literal double backslash. The shell removes one
        // backslash, so printf still sees \n. The expected log records each file write twice.
        assertEquals("mkdir -p D/1-1:1.0/net\nmkdir -p D/1-1:1.0/net/eth5\n"
                + "printf c0:ff:ee:00:00:07\\\\n > D/1-1:1.0/net/eth5/address\n".repeat(2) + "mkdir -p D/1-1\n"
                + "printf DEVNAME=bus/usb/001/002\\\\nPRODUCT=1d6b/104/100\\\\n > D/1-1/uevent\n".repeat(2), sh);
        assertEquals("[DOES NOT EXIST] TOUCHED -,[CAN READ] TOUCHED -,[CAN READ] READ c0:ff:ee:00:00:07\n,", json);
    }

    @Test
    public void badUeventOrNoAddressLeavesTheDeviceOut() throws Exception {
        // The cases in order are: i=0, whose vendor "zz" is not hex; i=1, whose PRODUCT has only
        // two fields; i=2, which has no DEVNAME; i=3, which is valid but gets no address file; and
        // i=4, which is valid upper-case hex with no trailing newline.
        String[] uevents = {"DEVNAME=a\nPRODUCT=zz/1/100\n", "DEVNAME=a\nPRODUCT=abcd/1234\n",
                "PRODUCT=abcd/1234/100\n", "DEVNAME=a\nPRODUCT=abcd/1234/100\n", "DEVNAME=a\nPRODUCT=ABCD/1234/100"};
        for (int i = 0; i < 5; i++) {
            put(usb + "1-" + i + "/uevent", uevents[i]);
            new File(usb + "1-" + i + ":1.0/net/usb" + i).mkdirs();
            if (i != 3)
                put(usb + "1-" + i + ":1.0/net/usb" + i + "/address", "00:1b:00:00:00:0" + i);
        }
        // Only device 4 survives. Its key comes back upper-cased even though the address was
        // written in lower case.
        assertEquals(Collections.singleton("00:1B:00:00:00:04"), UsbDeviceScanner.scanDevices().keySet());
        // The lookup by a lower-case MAC still finds the device, and vendor ABCD parses to 0xabcd.
        assertEquals(0xabcd, UsbDeviceScanner.getDeviceByMac("00:1b:00:00:00:04").getVendorId());
    }
}
