/*
 * Exercises NetInterface lookup and the MAC helpers of NetInterfaceUtils against a reset host with
 * temporary storage and a temporary scanner root. Interfaces come from two sources: devices the
 * USB scanner records, which have a name and MAC but no live java.net interface, and the machine's
 * live interfaces, which are what getIpv4ByMac resolves. Once the command service is started it
 * becomes the resolver that supplies MACs the system does not report.
 */
package net.dalvovio;

import static app.detector.DetectorsTest.sys;
import static org.junit.Assert.*;

import com.ralvaza.networkmonitor.Host;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Collections;

import app.service.CommandService;
import app.usb.DeviceEntry;
import app.usb.UsbDeviceScanner;
import network.NetworkDeviceManager;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetInterfaceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.mountStorage(tmp.newFolder("sd"));
        // rootPath is static, so it is pointed at a fresh folder before every test and scans in
        // this test read that folder, not the machine's tree.
        UsbDeviceScanner.rootPath = tmp.newFolder("root").getPath();
    }

    @Test
    public void scannedInterfacesAndTheFixedMacsOfWlan0AndRmnetData() throws Exception {
        sys("1-1", "eth5", "c0:ff:ee:00:00:07", "1d6b/104");
        NetInterface eth5 = NetInterface.byName("eth5");
        assertNull(eth5.getNetworkInterface());
        // The MAC given to sys in lower case comes back upper-cased in colon form.
        assertEquals("eth5 C0:FF:EE:00:00:07", eth5.getName() + " " + NetInterfaceUtils.getMacAddress(eth5));
        assertTrue(NetInterface.getAll().contains(eth5));
        assertNull(NetInterfaceUtils.getIpv4ByMac("C0:FF:EE:00:00:07")); // no live interface
        String[] names = {"wlan0", "rmnet_data2"};
        for (int i = 0; i < 2; i++)
            UsbDeviceScanner.devicesByMac.put(names[i], new DeviceEntry(null, 1, 1, null, null, names[i], "06:00:00:00:00:0" + i, null));
        assertEquals("wlan0", NetInterfaceUtils.getInterfaceByMac("02:77:6c:61:6e:30").getName());
        assertEquals("rmnet_data2", NetInterfaceUtils.getInterfaceByMac(NetInterfaceUtils.formatMac(NetInterface.CELL0_MAC)).getName());
        assertNull(NetInterfaceUtils.getInterfaceByMac("06:00:00:00:00:00"));
    }

    @Test
    public void theCommandServiceFillsAMissingMacButNotAZeroOne() throws Exception {
        Host.bindSamServices();
        Host.startService();
        assertSame(NetworkDeviceManager.commandService, NetInterface.resolver);
        // lo has no hardware address and the service reads 00:00:00:00:00:00 for it
        NetInterface lo = NetInterface.byName("lo");
        assertNull(lo.getHardwareAddress());
        // A missing hardware address together with an all-zero reply from the service is not taken
        // as the MAC, and getMacAddress still returns a non-zero value.
        assertEquals("30:30:30:30:6C:6F", NetInterfaceUtils.getMacAddress(lo)); // "0000lo"
        NetInterface.setResolver(new CommandService.Stub() {
            public String getVersion() { return null; }
            public void execute(String command, String params) {}
            public String readOutput(String ifname) { return "lo".equals(ifname) ? "c0:ff:ee:00:00:09\n" : null; }
        });
        // The stub's reply is lower case with a trailing newline, yet comes back trimmed and
        // upper-cased, and a fresh byName lookup picks up the new resolver.
        assertEquals("C0:FF:EE:00:00:09", NetInterfaceUtils.getMacAddress(NetInterface.byName("lo")));
    }

    @Test
    public void macFormattingParsingAndRandomMacs() {
        assertEquals("02:00:00:00:00:AB", NetInterfaceUtils.formatMac(new byte[]{2, 0, 0, 0, 0, (byte) 0xAB}));
        assertEquals("", NetInterfaceUtils.formatMac(new byte[5]));
        byte[] mac = {(byte) 0xC0, (byte) 0xFF, (byte) 0xEE, 0, 0, 7};
        assertArrayEquals(mac, NetInterfaceUtils.parseMac("c0:ff:ee:00:00:07"));
        assertArrayEquals(mac, NetInterfaceUtils.parseMac("C0:FF:EE:00:00:07\n"));
        for (String bad : new String[]{"00:00:00:00:00:00", "zz:ff:ee:00:00:07", null})
            assertNull(NetInterfaceUtils.parseMac(bad));
        String r = NetInterfaceUtils.randomMacString();
        assertTrue(r.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        // Two successive calls are expected to differ, which holds only with overwhelming
        // probability for random values.
        assertNotEquals(r, NetInterfaceUtils.randomMacString());
        for (int i = 0; i < 64; i++)
            assertEquals(2, NetInterfaceUtils.generateRandomMac()[0] & 3); // unicast, locally administered
    }

    @Test
    public void ipv4ByMacOfALiveInterface() throws Exception {
        // Depends on the machine listing first a live interface that has at least one IPv4
        // address.
        NetInterface live = NetInterface.getAll().get(0); // this machine's eth0
        String want = null;
        for (InetAddress a : Collections.list(live.getNetworkInterface().getInetAddresses()))
            if (want == null && a instanceof Inet4Address)
                want = a.getHostAddress();
        assertNotNull(want);
        // The MAC is passed in lower case, so the lookup must ignore case.
        assertEquals(want, NetInterfaceUtils.getIpv4ByMac(NetInterfaceUtils.getMacAddress(live).toLowerCase()));
        assertEquals(want, NetInterfaceUtils.getIpv4Address(live));
    }
}
