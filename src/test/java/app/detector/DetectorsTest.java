/*
 * Robolectric tests of DetectorManager and its detectors. setUp starts the monitor service on
 * temporary storage, roots the USB scanner in a temporary folder and saves this machine's own
 * interfaces. A pass then sees what a test adds: sysfs entries written by sys, names registered by
 * link, and USB devices added by usb. pass runs one detection pass, lets queued work finish and
 * looks the result up by MAC; show turns a device into one comparable string, and setting switches
 * a detector's preference.
 */
package app.detector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static app.detector.KnownDeviceDetector.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import com.ralvaza.networkmonitor.*;
import com.ralvaza.samservices.SamService;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import app.profiles.NetworkProfiles;
import app.usb.*;
import net.dalvovio.*;
import network.NetworkDeviceManager;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class DetectorsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    MonitorService service;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.mountStorage(tmp.newFolder("sd"));
        Host.bindSamServices();
        service = Host.startService().get();
        // The scanner reads /sys below this root, so the files that sys writes are what it finds.
        UsbDeviceScanner.rootPath = tmp.newFolder("root").getPath();
        // this machine's own interfaces count as saved, so only the input made here is new
        for (NetInterface ni : NetworkDeviceManager.listUnmanagedInterfaces())
            NetworkDeviceManager.addDevice(new NetworkDevice(NetInterfaceUtils.getMacAddress(ni), "host",
                    new NetworkDevice.CotType[0], NetworkDevice.AddressMode.NONE));
        DetectorManager.init(service);
    }

    /** A USB network interface in the sysfs tree: dev:1.0/net/ifname/address, dev/uevent. */
    public static void sys(String dev, String ifname, String mac, String ids) throws Exception {
        // The uevent PRODUCT field holds hex vendor and product ids, then a version. "abcd/1234"
        // therefore means vendor 0xabcd and product 0x1234, the ids that
        // randomMacMovesASavedDeviceByUsbIds sets on its saved device.
        String d = UsbDeviceScanner.rootPath + "/sys/bus/usb/devices/" + dev;
        put(d + ":1.0/net/" + ifname + "/address", mac + "\n");
        put(d + "/uevent", "DEVNAME=bus/usb/001/002\nPRODUCT=" + ids + "/100\n");
    }

    public static void put(String path, String text) throws Exception {
        File f = new File(path);
        // Each device writes into a new nested path, so the parent folders are made first;
        // Files.write overwrites an existing file.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    /** An interface the USB scanner knows by name only, as it keeps wlan0, rmnet_data and rndis. */
    static String link(String ifname, String mac) {
        // The ids 1/1 and the device path are fixed values; these tests use only the interface
        // name and the MAC.
        UsbDeviceScanner.devicesByMac.put(mac, new DeviceEntry("/dev/" + ifname, 1, 1, null, null, ifname, mac, null));
        return mac;
    }

    void usb(String name, int vendor, int product, String productName, String serial) {
        UsbDevice d = new UsbDevice.Builder(name, vendor, product, 0, 0, 0, null, productName, "1",
                new UsbConfiguration[0], serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String pkg) {
                        return serial;
                    }
                });
        // The second argument grants the app permission for the device, so detectors can read its
        // product name and serial.
        shadowOf(service.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(d, true);
    }

    static NetworkDevice pass(String mac) {
        // Host.idle lets work posted by the pass finish before the lookup. Callers that pass null
        // use only the pass and ignore the result.
        DetectorManager.detectNewDevice();
        Host.idle();
        return NetworkDeviceManager.findDeviceByMac(mac);
    }

    static String show(NetworkDevice d) {
        return d.name + " " + d.addressMode + " " + d.ipAddress + " " + d.netmask + " " + d.gateway;
    }

    static void setting(String key, boolean on) {
        // commit writes at once, and the tests read DetectorManager.detectors right after this
        // call.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean("com.ralvaza.networkmonitor.settings.detector." + key, on).commit();
    }

    @Test
    public void passMovesTheProgressBarAndNotifiesUnlessBlocked() throws Exception {
        Host.grantPermissions();
        NetworkMonitor screen = Host.launch(new Intent(Host.app(), NetworkMonitor.class)).get();
        ProgressBar bar = screen.findViewById(R.id.detectionProgressBar);
        // Android hands a receiver the Activity that registered it, Robolectric its ContextImpl
        // (which the manager drops): hand the manager the screen, under the screen's own filter
        for (ShadowApplication.Wrapper w : shadowOf(Host.app()).getRegisteredReceivers())
            if (w.broadcastReceiver == DetectionProgressViewManager.getInstance())
                screen.registerReceiver(new BroadcastReceiver() {
                    public void onReceive(Context c, Intent i) {
                        DetectionProgressViewManager.getInstance().onReceive(screen, i);
                    }
                }, w.intentFilter, Context.RECEIVER_EXPORTED);
        sys("1-1", "eth5", "00:1b:00:00:00:05", "abcd/1234");
        usb("/dev/bus/usb/001/002", 1, 2, null, null);
        // A one-element array lets the anonymous detector read a flag that the test changes later.
        boolean[] blocking = {true};
        List<Object> seen = new ArrayList<>();
        DetectorManager.register(new DetectorManager.Detector() {
            public boolean detect(Collection<NetInterface> in, HashMap<String, UsbDevice> usb) {
                Host.idle(); // delivers the progress sent so far
                Collections.addAll(seen, in.size(), usb.keySet(), bar.getVisibility());
                return true;
            }
            public void init(Context c) {}
            public boolean isBlocking() { return blocking[0]; }
            public void stop() {}
        });
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        // While the detector reports blocking, the pass neither calls detect nor posts
        // notification 12026, as the next two asserts check.
        pass(null);
        assertTrue(seen.isEmpty());
        assertNull(shadowOf(nm).getNotification(12026));
        blocking[0] = false;
        // There is no idle here: detect runs within this call, and its own Host.idle has already
        // delivered the progress. The bar is therefore visible, and the detector saw the one new
        // interface and the one USB device.
        DetectorManager.detectNewDevice();
        assertEquals(Arrays.asList(1, Collections.singleton("/dev/bus/usb/001/002"), View.VISIBLE), seen);
        int most = 0;
        // Runs the queued main-thread tasks one at a time and keeps the highest progress seen,
        // because the bar ends back at 0 and GONE.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            most = Math.max(most, bar.getProgress());
        }
        assertEquals(100, most); // the match's step: 2 of 1 interface
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(0, bar.getProgress());
        Notification n = shadowOf(nm).getNotification(12026);
        assertEquals("Found a new (unmanaged) network device.", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void settingsSwitchDetectorsOnAndOff() {
        String[] keys = {"random_mac", "ultralink", "staw_cr", "taclink", "known_device", "glenair_cables",
                "reverse_tether", "bdat_device"};
        DetectorManager.Detector[] ds = {DetectorManager.randomMacDetector, DetectorManager.ultralinkDetector,
                DetectorManager.stawCrDetector, DetectorManager.taclinkDetector, DetectorManager.knownDeviceDetector,
                DetectorManager.glenairCableDetector, DetectorManager.reverseTetherDetector, DetectorManager.bdatDeviceDetector};
        // These are the ten detectors loaded from the settings, and keys[i] switches ds[i].
        List<DetectorManager.Detector> all = new ArrayList<>(DetectorManager.detectors);
        assertEquals(10, all.size());
        for (int i = 0; i < keys.length; i++) {
            setting(keys[i], false);
            List<DetectorManager.Detector> on = new ArrayList<>(all);
            on.remove(ds[i]);
            // Turning one setting off removes exactly that detector; turning it back on restores
            // the full list in the same order.
            assertEquals(on, DetectorManager.detectors);
            setting(keys[i], true);
            assertEquals(all, DetectorManager.detectors);
        }
        // other settings do not reload the list
        DetectorManager.register(DetectorManager.cellDetector);
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("onboot", true).commit();
        // cellDetector makes eleven detectors; a reload from the settings would bring the count
        // back to ten.
        assertEquals(11, DetectorManager.detectors.size());
    }

    @Test
    public void aSettingChangedDuringAPassWaitsForIt() throws Exception {
        sys("1-1", "eth5", "00:1b:00:00:00:05", "abcd/1234");
        Thread t = new Thread(DetectorManager::refresh);
        DetectorManager.detectors.add(0, new DetectorManager.Detector() {
            public boolean detect(Collection<NetInterface> in, HashMap<String, UsbDevice> usb) {
                t.start(); // a detector setting changes on another thread mid-pass
                // Spins until refresh is blocked behind the running pass, or has already finished,
                // so the pass goes on while refresh waits.
                while (t.isAlive() && t.getState() != Thread.State.BLOCKED)
                    Thread.yield();
                return false;
            }
            public void init(Context c) {}
            public boolean isBlocking() { return false; }
            public void stop() {}
        });
        pass(null);
        t.join();
        // refresh ran only after the pass and rebuilt the list from the settings, dropping the
        // detector inserted at index 0 and leaving ten.
        assertEquals(10, DetectorManager.detectors.size());
    }

    @Test
    public void cellAndWifiAddTheirFixedDevices() throws Exception {
        sys("1-1", "eth5", "00:1b:00:00:00:05", "abcd/1234");
        String wifi = NetInterfaceUtils.formatMac(NetInterface.WLAN0_MAC);
        String cell = NetInterfaceUtils.formatMac(NetInterface.CELL0_MAC);
        assertNull(pass(wifi));
        assertNull(NetworkDeviceManager.findDeviceByMac(cell));
        // Before link, the scanner does not know wlan0 and no wifi device is added. After link,
        // the wifi and cellular entries appear with NONE addressing, while the plain eth5
        // interface is not added.
        assertEquals("wifi NONE null null null", show(pass(link("wlan0", wifi))));
        assertEquals("cellular NONE null null null", show(pass(link("rmnet_data0", cell))));
        assertNull(NetworkDeviceManager.findDeviceByMac("00:1b:00:00:00:05"));
    }

    @Test
    public void randomMacMovesASavedDeviceByUsbIds() throws Exception {
        NetworkDevice saved = new NetworkDevice("00:1B:00:00:00:01", "Radio",
                new NetworkDevice.CotType[]{NetworkDevice.CotType.COT_BOTH}, NetworkDevice.AddressMode.STATIC,
                "10.1.1.2", "255.255.255.0", null, false);
        // The saved device carries the same ids as eth5's uevent, abcd/1234.
        saved.vendorId = 0xabcd;
        saved.productId = 0x1234;
        NetworkDeviceManager.addDevice(saved);
        sys("1-1", "eth5", "06:00:00:00:00:05", "abcd/1234");
        sys("1-2", "eth6", "0a:00:00:00:00:06", "abcd/9999"); // random, other ids
        sys("1-3", "eth7", "00:1b:00:00:00:07", "abcd/1234"); // same ids, fixed MAC
        // The saved device moves to eth5's random MAC and keeps its static settings. The interface
        // with other ids and the one with a fixed MAC are not added, and the old MAC is gone.
        assertEquals("Radio STATIC 10.1.1.2 255.255.255.0 null", show(pass("06:00:00:00:00:05")));
        for (String m : new String[]{"00:1B:00:00:00:01", "0A:00:00:00:00:06", "00:1B:00:00:00:07"})
            assertNull(NetworkDeviceManager.findDeviceByMac(m));
        // the moved device stays on its interface, also when a second one of the same kind comes
        assertFalse(DetectorManager.randomMacDetector.handleRandomMac(NetInterface.byName("eth5")));
        sys("1-4", "eth8", "06:00:00:00:00:08", "abcd/1234");
        // A second random-MAC interface with the same ids does not take over the device that has
        // already moved.
        assertNull(pass("06:00:00:00:00:08"));
        assertEquals("Radio STATIC 10.1.1.2 255.255.255.0 null", show(NetworkDeviceManager.findDeviceByMac("06:00:00:00:00:05")));
    }

    @Test
    public void ultralinkAddressFromSerial() throws Exception {
        sys("1-1", "eth5", "c0:ff:ee:00:00:07", "abcd/1234");
        // The MAC alone is not enough; the device is added only once a USB device named Ultralink
        // Modem is attached.
        assertNull(pass("C0:FF:EE:00:00:07"));
        usb("/dev/bus/usb/001/003", 1, 2, "Ultralink Modem", "1234");
        assertEquals("Ultralink STATIC 10.4.210.2 255.255.255.0 10.4.210.1", show(pass("C0:FF:EE:00:00:07")));
        sys("1-2", "eth6", "c0:ff:ee:00:00:01", "abcd/1234");
        // A second interface with the Ultralink MAC prefix gets its own address and gateway, as
        // asserted.
        assertEquals("Ultralink STATIC 192.168.40.2 255.255.255.0 192.168.40.1", show(pass("C0:FF:EE:00:00:01")));
    }

    @Test
    public void stawcrAddressFromSerial() throws Exception {
        sys("1-1", "eth5", "c0:ff:ef:00:00:05", "abcd/1234");
        sys("1-2", "eth6", "c0:ff:ee:00:00:06", "abcd/1234"); // the Ultralink prefix
        usb("/dev/bus/usb/001/003", 1, 2, "STAWCR 1", "7"); // too short a serial
        assertNull(pass("C0:FF:EF:00:00:05"));
        // The lower-case product name is accepted, and the device is named "STAWCR 1" with the
        // addresses the detector takes from serial SN0042.
        usb("/dev/bus/usb/001/003", 1, 2, "stawcr 1", "SN0042");
        assertEquals("STAWCR 1 STATIC 192.168.5.142 255.255.255.0 192.168.5.42", show(pass("C0:FF:EF:00:00:05")));
        // The STAWCR detector does not take eth6's Ultralink prefix, and no Ultralink modem is
        // attached.
        assertNull(pass("C0:FF:EE:00:00:06"));
    }

    @Test
    public void tacLinkByUsbIds() throws Exception {
        sys("1-1", "eth5", "00:1b:00:00:00:05", "229c/2");
        assertNull(pass("00:1B:00:00:00:05"));
        sys("1-2", "eth6", "00:1b:00:00:00:06", "229c/1");
        // Only product id 1 under vendor 229c matches; the resulting name carries the assigned
        // address.
        assertEquals("TACLINK-10.0.0.1 STATIC 10.0.0.1 255.0.0.0 null", show(pass("00:1B:00:00:00:06")));
    }

    @Test
    public void knownDevicesByUsbIdsWithNameSuffixes() throws Exception {
        // Each row is a template followed by decimal vendor/product pairs, which findKnownDevice
        // must map to that very object; the last row's pairs must match none.
        Object[][] pairs = {{SROC_CONTROLLER, 1242, 4350, 1242, 4347, 1478, 36900, 1478, 61454},
                {TRELLIS_WARE, 7410, 42146, 1317, 42146}, {THALES_148F, 5612, 57361}, {THALES_148CD, 5612, 57362},
                {HARRIS_FALCON_IV, 6565, 5}, {HARRIS_FALCON_III, 6565, 4}, {ROVER_E, 9764, 4096},
                {TRIMBLE_GPS, 2462, 4}, {NetworkProfiles.COMPOSITE_GADGET, 7531, 260, 6065, 264},
                {NetworkProfiles.USB_BRIDGE, 1659, 9985, 10290, 401, 10290, 6417}, {MICROHARD_RADIO, 8084, 12290},
                {MPU5_RADIO, 6353, 20004, 6353, 20003, 6353, 20034, 6353, 2019}, {SKYDIO_AIRCRAFT, 12697, 540},
                {SADL_MICROLIGHT, 21076, 17}, {TEAL_BLACK_WIDOW, 14088, 2}, {null, 2462, 5, 8860, 1, 7531, 264}};
        for (Object[] p : pairs)
            for (int i = 1; i < p.length; i += 2)
                assertSame(p[0], findKnownDevice((int) p[i], (int) p[i + 1], null));
        // 1f94/3002 in hex is 8084/12290, the Microhard pair above, so eth5 to eth7 are radios and
        // eth8 with abcd/1234 is not.
        for (int i = 5; i < 9; i++)
            sys("1-" + i, "eth" + i, "00:1b:00:00:00:0" + i, i < 8 ? "1f94/3002" : "abcd/1234");
        Set<String> names = new TreeSet<>();
        for (int i = 5; i < 9; i++)
            pass(null);
        for (int i = 5; i < 8; i++)
            names.add(show(NetworkDeviceManager.findDeviceByMac("00:1B:00:00:00:0" + i)));
        // The three copies get the plain name and suffixes 1 and 2. TreeSet sorts the lines as
        // strings, and '1' and '2' sort before 'D', so the plain name's line comes last.
        assertEquals("[Microhard Radio 1 DHCP null null null, Microhard Radio 2 DHCP null null null, "
                + "Microhard Radio DHCP null null null]", names.toString());
        assertNull(NetworkDeviceManager.findDeviceByMac("00:1B:00:00:00:08"));
        // The suffixes go to the copies only; the shared template keeps its name.
        assertEquals("Microhard Radio", MICROHARD_RADIO.name);
    }

    @Test
    public void glenairCablesByMacPrefix() throws Exception {
        String[] macs = {"CC:D3:9D:73:8A:01", "CC:D3:9D:71:8F:02", "CC:D3:9D:72:90:03", "CC:D3:9D:71:4C:04", "CC:D3:9D:73:9A:05"};
        for (int i = 0; i < 5; i++) {
            sys("1-" + i, "usb" + i, macs[i].toLowerCase(), "abcd/1234");
            pass(null);
        }
        String names = "";
        for (String m : macs) {
            NetworkDevice d = NetworkDeviceManager.findDeviceByMac(m);
            // An unmatched MAC adds "-" with no comma, so the unmatched fifth MAC ends the string.
            names += d == null ? "-" : d.name + " " + d.ipAddress + ", ";
        }
        assertEquals("GA-JIMC-P2 192.168.101.200, GA-TNR2e 192.168.80.200, GA-BATS-D 192.168.125.2, "
                + "GA-TACe 192.168.80.200, -", names);
    }

    @Test
    public void bdatAdapterNamesTheDeviceBehindIt() throws Exception {
        // Vendor 0x2a54 is 10836, the vendor of the USB adapter added below; until that adapter is
        // attached, no device is named.
        sys("1-1.2", "eth5", "00:1b:00:00:00:05", "2a54/490");
        assertNull(pass("00:1B:00:00:00:05")); // without the adapter
        usb("/dev/bus/usb/001/003", 10836, 1032, null, null);
        assertEquals("Tactical Network ROVER (TNR) STATIC 192.168.80.200 255.255.255.0 null", show(pass("00:1B:00:00:00:05")));
        // a new 117G cable replaces an older one that has no interface
        NetworkDeviceManager.addDevice(new NetworkDevice("00:1B:00:00:00:99", BdatDeviceDetector.CABLE_117G));
        sys("2-1.2", "eth6", "00:1b:00:00:00:06", "2a54/420");
        // The saved 117G cable that has no interface is replaced by this one, so its MAC is gone
        // from the list.
        assertEquals("BDAT 117G Cable NONE null null null", show(pass("00:1B:00:00:00:06")));
        assertNull(NetworkDeviceManager.findDeviceByMac("00:1B:00:00:00:99"));
        // an unrelated interface listed first is passed over
        sys("3-1.2", "eth7", "00:1b:00:00:00:07", "2a54/490");
        link("wlan0", NetInterfaceUtils.formatMac(NetInterface.WLAN0_MAC));
        // detect is called directly with wlan0 ahead of eth7 in the input, so the detector must
        // skip an interface it does not know and still name eth7.
        DetectorManager.bdatDeviceDetector.detect(Arrays.asList(NetInterface.byName("wlan0"), NetInterface.byName("eth7")),
                service.getSystemService(UsbManager.class).getDeviceList());
        assertEquals("Tactical Network ROVER (TNR) STATIC 192.168.80.200 255.255.255.0 null", show(NetworkDeviceManager.findDeviceByMac("00:1B:00:00:00:07")));
    }

    @Test
    public void reverseTetherTakesTheRndisInterface() throws Exception {
        String m0 = link("rndis0", "00:1B:00:00:00:0A");
        // The reverse-tether setting is off until set, so the first pass adds nothing.
        assertNull(pass(m0)); // setting off
        setting("reverse_tether", true);
        assertEquals("Reverse Tether STATIC 192.168.42.128 255.255.255.0 null", show(pass(m0)));
        NetworkDeviceManager.findDeviceByMac(m0).ipAddress = "192.168.42.50";
        String m1 = link("rndis1", "00:1B:00:00:00:0B");
        // The changed address is kept when the device moves to the new rndis1 interface, and the
        // old MAC's entry is removed.
        assertEquals("Reverse Tether STATIC 192.168.42.50 255.255.255.0 null", show(pass(m1)));
        assertNull(NetworkDeviceManager.findDeviceByMac(m0));
        assertTrue(SamService.commands.contains("ip addr add 192.168.42.50/24 brd + dev rndis1"));
    }
}
