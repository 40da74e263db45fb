/*
 * Drives StatusChecker.checkStatus against a device built from this machine's live eth interface,
 * after NetworkDeviceManager has been initialised with bound services. checkStatus returns a
 * checked copy carrying status, interface name and address. Its boolean decides whether a
 * mismatched static setup is pushed to the interface as commands recorded in SamService.commands.
 */
package status;

import static org.junit.Assert.*;

import com.ralvaza.networkmonitor.Host;
import com.ralvaza.samservices.SamService;

import net.dalvovio.NetInterface;
import net.dalvovio.NetInterfaceUtils;
import net.dalvovio.NetworkDevice;
import net.dalvovio.NetworkDevice.AddressMode;
import net.dalvovio.NetworkDevice.CotType;
import network.NetworkDeviceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The status rules of StatusChecker, on this machine's live eth interface. */
@RunWith(RobolectricTestRunner.class)
public class StatusCheckerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set in setUp to the last interface whose name begins with eth; the test assumes one exists.
     */
    NetInterface eth;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.mountStorage(tmp.getRoot());
        Host.bindSamServices();
        NetworkDeviceManager.init(Host.app());
        Host.idle();
        for (NetInterface ni : NetInterface.getAll()) {
            if (ni.getName().startsWith("eth")) {
                eth = ni;
            }
        }
    }

    static NetworkStatus check(NetworkDevice d) {
        return StatusChecker.checkStatus(d, true).status;
    }

    @Test
    public void statusFollowsTheLiveInterface() {
        String ip = NetInterfaceUtils.getIpv4Address(eth);
        NetworkDevice d = new NetworkDevice(NetInterfaceUtils.getMacAddress(eth), "Radio",
                new CotType[]{CotType.COT_BOTH}, AddressMode.STATIC, ip, "255.255.255.0", null, false);
        NetworkDevice live = StatusChecker.checkStatus(d, true);
        assertEquals(NetworkStatus.Active + " " + eth.getName() + " " + ip,
                live.status + " " + live.interfaceName + " " + live.ipAddress);
        d.addressMode = AddressMode.DHCP;
        d.ipAddress = null;
        live = StatusChecker.checkStatus(d, true);
        assertEquals(NetworkStatus.Active + " " + ip, live.status + " " + live.ipAddress);
        assertNull(d.ipAddress); // a copy is checked
        assertEquals(NetworkStatus.Unconfigured, d.status);
        d.setDisabled(true);
        assertEquals(NetworkStatus.Inactive, check(d));
        d.addressMode = AddressMode.NONE;
        assertEquals(NetworkStatus.Unmanaged, check(d));
        d.name = NetworkDevice.IGNORED_NAME;
        // Each flag stays set as the next is added, so the order shows precedence: a NONE mode
        // outranks disabled, and the ignored name outranks both.
        assertEquals(NetworkStatus.Ignored, check(d));
        assertEquals(NetworkStatus.NotPresent, check(new NetworkDevice("02:00:00:00:00:99")));
        assertTrue(SamService.commands.isEmpty());

        d = new NetworkDevice(d.macAddress, "Radio", d.networkTypes, AddressMode.STATIC, "198.51.100.7",
                "255.255.255.0", null, false);
        assertEquals(NetworkStatus.Unconfigured, StatusChecker.checkStatus(d, false).status);
        assertTrue(SamService.commands.isEmpty());
        assertEquals(NetworkStatus.Unconfigured, check(d)); // and configured again
        assertTrue(SamService.commands.contains("ip addr add 198.51.100.7/24 brd + dev " + eth.getName()));
        StatusChecker.registerInternalInterface(eth.getName(), "wifi");
        // Once the interface is registered as internal, a device on it is no longer managed.
        assertEquals(NetworkStatus.Unmanaged, check(d));
    }
}
