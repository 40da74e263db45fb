/*
 * Pins down how NetworkDevice is written to and read back from JSON, how its AddressMode and
 * CotType values parse, and the netmask arithmetic in FileUtils. toJson(true) is the form saved to
 * file and leaves out the runtime status; fromJson rebuilds a device and needs a mac.
 */
package net.dalvovio;

import static org.junit.Assert.*;

import com.ralvaza.networkmonitor.Host;

import app.build.FileUtils;
import net.dalvovio.NetworkDevice.AddressMode;
import net.dalvovio.NetworkDevice.CotType;
import status.NetworkStatus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the saved configuration and the static commands rest on. */
@RunWith(RobolectricTestRunner.class)
public class NetworkDeviceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        Host.reset();
        Host.mountStorage(tmp.getRoot());
    }

    @Test
    public void jsonRoundTripKeepsSettingsAndLeavesStatusOutOfTheFile() throws Exception {
        NetworkDevice d = new NetworkDevice("02:00:00:00:00:99", "Radio", new CotType[]{CotType.POCKET_DDL,
                CotType.COT_BOTH}, AddressMode.STATIC, "198.51.100.7", "255.255.255.0", "198.51.100.1", true);
        d.dns = "198.51.100.53";
        d.interfaceName = "usb0";
        d.vendorId = 0x1234;
        d.productId = 5;
        d.serialNumber = "S1";
        d.productName = "Radio X";
        d.deviceKey = "1-1.2";
        d.options = "o";
        d.sequence = 3;
        d.disabled = true;
        // Status is set only to show that toJson(true) drops it while toJson(false) keeps it.
        d.status = NetworkStatus.Active;
        JSONObject file = d.toJson(true);
        // Key order is fixed by the expected string, and vendorId 0x1234 is written in decimal as
        // 4660.
        assertEquals("{\"mac\":\"02:00:00:00:00:99\",\"name\":\"Radio\",\"interface\":\"usb0\",\"types\":[\"pocket_ddl\","
                + "\"cot_both\"],\"config\":\"static\",\"address\":\"198.51.100.7\",\"netmask\":\"255.255.255.0\",\"gateway\":"
                + "\"198.51.100.1\",\"dns\":\"198.51.100.53\",\"defaultRoute\":true,\"vendorId\":4660,\"productId\":5,"
                + "\"serial\":\"S1\",\"product\":\"Radio X\",\"deviceKey\":\"1-1.2\",\"options\":\"o\","
                + "\"sequence\":3,\"disabled\":true}", file.toString());
        NetworkDevice back = NetworkDevice.fromJson(new JSONObject(file.toString()));
        // Re-serialising the parsed copy gives the same text, so every saved field survives the
        // round trip.
        assertEquals(file.toString(), back.toJson(true).toString());
        assertEquals(NetworkStatus.Unconfigured, back.status);
        assertEquals(NetworkStatus.Active, NetworkDevice.fromJson(d.toJson(false)).status);

        NetworkDevice bare = NetworkDevice.fromJson(new NetworkDevice("02:00:00:00:00:98").toJson(true));
        assertNull(bare.name);
        assertNull(bare.ipAddress);
        assertEquals(AddressMode.NONE, bare.addressMode);
        // Without a mac there is no device: fromJson returns null instead of throwing.
        assertNull(NetworkDevice.fromJson(new JSONObject("{\"name\":\"no mac\"}")));
    }

    @Test
    public void modesAndTypesParse() {
        assertEquals(AddressMode.DHCP, AddressMode.fromString("dhcp"));
        assertEquals(AddressMode.STATIC, AddressMode.fromString("STATIC"));
        // fromString ignores case and maps unknown text and null to NONE.
        assertEquals(AddressMode.NONE, AddressMode.fromString("bogus"));
        assertEquals(AddressMode.NONE, AddressMode.fromString(null));
        assertArrayEquals(new CotType[]{CotType.ISRV_SIR, CotType.POCKET_DDL},
                CotType.fromStrings(new String[]{"isrv_sir", "bogus", "POCKET_DDL"}));
        assertArrayEquals(new String[]{"cot_both", "pocket_ddl"},
                CotType.serialize(new CotType[]{CotType.COT_BOTH, CotType.POCKET_DDL}));
        // A null array serialises to an empty one, not to null.
        assertEquals(0, CotType.serialize(null).length);
    }

    @Test
    public void masksGivePrefixLengthAndNetworkAddress() {
        assertEquals(24, FileUtils.toPrefixLength("255.255.255.0"));
        assertEquals(20, FileUtils.toPrefixLength("255.255.240.0"));
        assertEquals(32, FileUtils.toPrefixLength("255.255.255.255"));
        assertEquals(0, FileUtils.toPrefixLength("0.0.0.0"));
        assertEquals("203.0.113.64", FileUtils.networkAddress("203.0.113.77", "255.255.255.192"));
        assertEquals("198.51.96.0", FileUtils.networkAddress("198.51.100.7", "255.255.240.0"));
    }
}
