/*
 * Drives a running MonitorService through broadcasts and checks what it does: the config file
 * under external files, the shell commands SamService records, the broadcasts the service sends
 * back and its foreground notification. setUp resets static state, mounts a temporary storage
 * root, grants permissions and finds an eth interface whose MAC and name the tests use as a device
 * that is really present. Helpers write the config as a comment line followed by a JSON array,
 * send a broadcast and drain the looper, and find the newest broadcast of an action. Work the
 * service does on other threads is awaited by polling with waitFor.
 */
package com.ralvaza.networkmonitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.ralvaza.samservices.SamService;

import net.dalvovio.NetInterface;
import net.dalvovio.NetInterfaceUtils;
import net.dalvovio.NetworkDevice;
import net.dalvovio.NetworkDevice.AddressMode;
import net.dalvovio.NetworkDevice.CotType;
import network.NetworkDeviceManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** The monitor service's jobs, run by broadcasts to the running service. */
@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {
    /**
     * GONE is a MAC no interface has, so a device saved under it is reported NotPresent; IP is the
     * address written into every saved and added device.
     */
    static final String P = "com.ralvaza.networkmonitor.", GONE = "02:00:00:00:00:99", IP = "198.51.100.7";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    String mac, eth;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.mountStorage(tmp.getRoot());
        Host.grantPermissions();
        NetworkMonitor.appContext = Host.app();
        // The last interface whose name starts with eth wins; the assert fails setUp when there is
        // none.
        for (NetInterface ni : NetInterface.getAll()) {
            if (ni.getName().startsWith("eth")) {
                mac = NetInterfaceUtils.getMacAddress(ni);
                eth = ni.getName();
            }
        }
        assertNotNull(mac);
    }

    static File cfg() {
        // The config file the service reads and writes, inside the app's external files dir on the
        // mounted temporary root.
        return new File(Host.app().getExternalFilesDir(null), "network.jsonc");
    }

    static void save(File f, String json) throws Exception {
        f.getParentFile().mkdirs();
        // json is the array's body without brackets, so callers join several entries with commas;
        // the leading comment line is part of every file written here.
        Files.write(f.toPath(), ("// saved\n[" + json + "]").getBytes());
    }

    static String dev(String mac, String name, String config) {
        // One saved-device entry with address IP and a /24 netmask; config is a mode string such
        // as static or dhcp.
        return "{\"mac\":\"" + mac + "\",\"name\":\"" + name + "\",\"config\":\"" + config
                + "\",\"address\":\"" + IP + "\",\"netmask\":\"255.255.255.0\"}";
    }

    static JSONArray saved() throws Exception {
        // org.json's tokener skips // comments, so the file written by save or by the service
        // parses directly.
        return new JSONArray(new String(Files.readAllBytes(cfg().toPath())));
    }

    static void send(Intent i) {
        // Receivers run on the main looper, so idle is needed before their effects can be checked.
        Host.app().sendBroadcast(i);
        Host.idle();
    }

    static Intent last(String action) {
        List<Intent> all = shadowOf(Host.app()).getBroadcastIntents();
        // Walks from the end so the newest matching broadcast is returned; null when none was
        // sent.
        for (int k = all.size() - 1; k >= 0; k--) {
            if (action.equals(all.get(k).getAction())) {
                return all.get(k);
            }
        }
        return null;
    }

    /** The list the last STATUS_CHANGED carried. */
    static String changed() {
        // Each array element is one device's JSON; joining with newlines lets a test search the
        // whole list, and a one-element list parses as a single JSONObject.
        return String.join("\n", last(P + "STATUS_CHANGED").getStringArrayExtra("networks_json"));
    }

    static String commands() {
        // Joined with | so a test compares the whole command sequence, order included, as one
        // string.
        return String.join("|", SamService.commands);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about 10 s, then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    static void assertNotice(MonitorService s, String text, int icon) {
        // The notification last passed to startForeground; its small icon is compared by resource
        // id.
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(icon, n.getSmallIcon().getResId());
    }

    NetworkDevice staticDevice(String name) {
        NetworkDevice d = new NetworkDevice(mac, name, new CotType[]{CotType.ISRV_SIR, CotType.POCKET_DDL},
                AddressMode.STATIC, IP, "255.255.255.0", "198.51.100.1", true);
        // Gateway and DNS lie in the same /24 as IP, and both show up in the expected static
        // command lines.
        d.dns = "198.51.100.53";
        return d;
    }

    @Test
    public void startLoadsMovedConfigBindsAndMonitors() throws Exception {
        // A config in the older location under the storage root; starting the service must move it
        // into cfg() and delete this file.
        File old = new File(tmp.getRoot(), "atak/network.jsonc");
        save(old, dev(mac, "Radio", "static") + "," + dev(GONE, "Gone", "dhcp"));
        Host.bindSamServices();
        ServiceController<MonitorService> c = Host.startService();
        MonitorService s = c.get();
        assertFalse(old.exists());
        assertEquals(2, saved().length());
        assertEquals("Radio", NetworkDeviceManager.findDeviceByMac(mac).name);
        assertNotNull(((NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("networkmonitor.def"));
        assertNotNull(NetworkDeviceManager.getCommandService());
        assertNotice(s, "Monitoring paused.", 0x7f0800e5);

        // onStartCommand turns monitoring on from another thread, so waitFor sees the flag before
        // the service handler's looper is drained.
        c.startCommand(0, 1);
        waitFor(() -> s.monitoring);
        shadowOf(s.handler.getLooper()).idle();
        // eth0 lacks the saved address: Unconfigured outranks Gone's NotPresent, and is configured again
        assertNotice(s, "Unconfigured network device present.", 0x7f0800e6);
        assertTrue(commands().contains("ip addr add " + IP + "/24 brd + dev " + eth));

        send(new Intent("stop-monitor"));
        // Stopping must both clear the monitoring flag and remove the pending USB poll from the
        // handler.
        assertFalse(s.monitoring || s.handler.hasCallbacks(s.usbPollRunnable));
        assertNotice(s, "Monitoring paused.", 0x7f0800e5);
        send(new Intent("start-monitor"));
        assertTrue(s.handler.hasCallbacks(s.usbPollRunnable));
        // Cleared so the flush counts below cover only checks made after the restart.
        SamService.commands.clear();
        shadowOf(s.handler.getLooper()).idleFor(Duration.ofMillis(8999)); // check after 1 s, then every 8 s
        // split yields one piece more than there are matches, so length - 1 counts flushes: the
        // check at 1 s has run, the next is due at exactly 9000 ms.
        assertEquals(1, commands().split("ip addr flush").length - 1);
        shadowOf(s.handler.getLooper()).idleFor(Duration.ofMillis(1));
        // The extra millisecond reaches 9000 ms, the second check at 1 s + 8 s.
        assertEquals(2, commands().split("ip addr flush").length - 1);
    }

    @Test
    public void addConfiguresStaticThenDhcpAndSaves() throws Exception {
        Host.bindSamServices();
        Host.startService();
        NetworkDevice d = staticDevice("Radio");
        // Disabled, so the address and routes are still applied but the reported status is
        // Inactive.
        d.setDisabled(true);
        NetworkMonitor.sendAddBroadcast(d);
        Host.idle();
        // Rules are flushed and rebuilt for the wlan0 and rmnet tables, then address flushed and
        // set, link up, default route via the gateway, multicast route, the static line and the
        // multicast route once more; every E is replaced by the eth name.
        assertEquals(("ip rule flush|ip rule add from all table main|ip rule add from all table default"
                + "|ip rule add from all lookup wlan0 priority 23000|ip rule add from all lookup rmnet_data0 priority 24000"
                + "|ip rule add from all lookup rmnet_data1 priority 24100|ip addr flush dev E"
                + "|ip addr add 198.51.100.7/24 brd + dev E|ip link set E up|ip route delete default"
                + "|ip route add default via 198.51.100.1|ip route replace 224.0.0.0/4 dev E"
                + "|static E,198.51.100.7,198.51.100.53,198.51.100.1,255.255.255.0|ip route replace 224.0.0.0/4 dev E")
                .replace("E", eth), commands());
        // toJson(true) is the saved form, and the file's first entry must equal it character for
        // character.
        assertEquals(d.toJson(true).toString(), saved().getJSONObject(0).toString());
        assertEquals("Inactive", new JSONObject(changed()).getString("status"));

        SamService.commands.clear();
        d.addressMode = AddressMode.DHCP;
        NetworkMonitor.sendAddBroadcast(d);
        Host.idle();
        // DHCP is applied on a config thread, so polling waits until both of its commands are
        // recorded.
        waitFor(() -> SamService.commands.size() == 2); // on the config-<if> thread
        assertEquals("netcfg " + eth + " dhcp|ip route replace 224.0.0.0/4 dev " + eth, commands());
        assertEquals("dhcp", saved().getJSONObject(0).getString("config"));
    }

    @Test
    public void addWithoutCommandServiceUsesExecBroadcastAndSu() throws Exception {
        // SU_RECORD names the file the su used in this environment appends its invocations to;
        // from marks where this test's lines begin.
        File log = new File(System.getenv("SU_RECORD"));
        long from = log.length();
        // With the exec action unbindable there is no command service, so commands go out as exec
        // broadcasts and through su.
        shadowOf(Host.app()).declareActionUnbindable("com.atakmap.exec"); // samservices not installed
        Host.startService();
        NetworkDevice d = staticDevice("Radio");
        // Without the default route the gateway appears only in a route change for the /24
        // network.
        d.defaultRoute = false;
        NetworkMonitor.sendAddBroadcast(d);
        Host.idle();
        StringBuilder exec = new StringBuilder();
        for (Intent i : shadowOf(Host.app()).getBroadcastIntents()) {
            if ("com.atakmap.exec".equals(i.getAction())) {
                exec.append(i.getStringExtra("command")).append(' ').append(i.getStringExtra("args")).append('|');
            }
        }
        // The expected commands, one per element; split drops the empty piece after the final |.
        String[] lines = ("ip addr add 198.51.100.7/24 brd + dev E|ip link set E up|ip route change 198.51.100.0/24 via"
                + " 198.51.100.1|ip route replace 224.0.0.0/4 dev E|").replace("E", eth).split("\\|");
        assertTrue(exec.toString().contains(String.join("|", lines) + "|static " + eth
                + ",198.51.100.7,198.51.100.53,198.51.100.1,255.255.255.0|"));
        String su = new String(Files.readAllBytes(log.toPath())).substring((int) from);
        for (String line : lines) {
            // substring(3) drops the leading ip; every remaining word must be single-quoted, so
            // addr add 198... becomes -c ip 'addr' 'add' '198...'.
            assertTrue(su.contains("-c ip '" + line.substring(3).replace(" ", "' '") + "'\n")); // each word quoted
        }
        // The static line goes only out by broadcast, never through su.
        assertFalse(su.contains("static"));
    }

    @Test
    public void listAnswersSavedAndDiscoveredWithLiveStatus() throws Exception {
        // Only two entries come back: Gone, and the eth interface as a discovered device named
        // Network 1; the saved entry named tun0 is not among them.
        save(cfg(), dev(GONE, "Gone", "dhcp") + "," + dev("02:00:00:00:00:98", "tun0", "dhcp"));
        Host.bindSamServices();
        Host.startService();
        send(new Intent(P + "LIST_NETWORK"));
        String[] list = last(P + "NETWORK_LIST").getStringArrayExtra("networks_json");
        assertEquals(2, list.length);
        assertEquals("NotPresent", new JSONObject(list[0]).getString("status"));
        JSONObject found = new JSONObject(list[1]);
        // Four fields are joined into one string so a mismatch shows all of them at once.
        assertEquals(mac + " Network 1 Unconfigured " + NetInterfaceUtils.getIpv4Address(NetInterface.byName(eth)),
                found.get("mac") + " " + found.get("name") + " " + found.get("status") + " " + found.get("address"));
    }

    @Test
    public void removeEnableRefreshEachBroadcastTheNewList() throws Exception {
        save(cfg(), dev(GONE, "Radio A", "dhcp") + "," + dev(mac, "Radio B", "static"));
        Host.bindSamServices();
        Host.startService();
        // Removal by name: the saved file and the next STATUS_CHANGED both lose Radio A.
        send(new Intent(P + "REMOVE_NETWORK").putExtra("name", "Radio A"));
        assertEquals(1, saved().length());
        assertFalse(changed().contains("Radio A"));

        // Only the MAC and the disabled flag are set; the saved Radio B is matched by MAC and
        // takes the flag.
        NetworkDevice b = new NetworkDevice(mac);
        b.setDisabled(true);
        NetworkMonitor.sendEnableBroadcast(b);
        Host.idle();
        assertEquals("ip link set dev " + eth + " down", commands());
        assertTrue(saved().getJSONObject(0).getBoolean("disabled"));
        assertEquals("Inactive", new JSONObject(changed()).getString("status"));

        SamService.commands.clear();
        // The MAC is lowercased, so removal by macaddr must match whatever the case.
        send(new Intent(P + "REMOVE_NETWORK").putExtra("macaddr", mac.toLowerCase()));
        assertEquals("ip link set dev " + eth + " down|ip addr flush dev " + eth, commands());
        assertEquals(0, saved().length());
        // Once its config is removed, the present eth interface is listed again as the discovered
        // Network 1.
        assertTrue(changed().contains("\"name\":\"Network 1\""));

        // The file is edited on disk behind the service; REFRESH_NETWORK must reload it into the
        // device manager.
        save(cfg(), dev(GONE, "Radio C", "dhcp"));
        send(new Intent(P + "REFRESH_NETWORK"));
        assertEquals("Radio C", NetworkDeviceManager.findDeviceByMac(GONE).name);
        assertTrue(changed().contains("Radio C"));
    }

    @Test
    public void getLogPostsTheServiceLog() throws Exception {
        Host.bindSamServices();
        Host.startService();
        MonitorService.logMessage("checked eth0");
        send(new Intent("get-log"));
        String log = last("POST_LOG").getStringExtra("log");
        assertTrue(log.endsWith("checked eth0\n"));
        assertEquals(MonitorService.logBuilder.toString(), log);
        assertEquals(Host.app().getPackageName(), last("POST_LOG").getPackage());
        // After 1000 more lines the buffer must stay under 1100 characters, so the oldest lines
        // are dropped.
        for (int i = 0; i < 1000; i++) MonitorService.logMessage("checked eth" + i % 10);
        assertTrue(MonitorService.logBuilder.length() < 1100); // the oldest lines make room
    }

    @Test
    public void tnrAddressIsBroadcastAndAnswered() throws Exception {
        Host.bindSamServices();
        Host.startService();
        NetworkMonitor.sendAddBroadcast(staticDevice("TNR 1"));
        Host.idle();
        assertEquals(IP, last(P + "TNR_IP_ADDRESS_UPDATED").getStringExtra("tnrIpAddress"));
        Bundle[] result = new Bundle[1];
        // An ordered broadcast lets the service's receiver set result extras, which this final
        // receiver reads after every other receiver has run.
        Host.app().sendOrderedBroadcast(new Intent(P + "REQUEST_TNR_IP_ADDRESS"), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultExtras(false);
            }
        }, null, 0, null, null);
        Host.idle();
        assertEquals(IP, result[0].getString("tnrIpAddress"));
    }

    @Test
    public void usbPermissionDenialIsLogged() throws Exception {
        Host.bindSamServices();
        Host.startService();
        // A granted permission logs nothing; without the extra the permission counts as not
        // granted and the null device is logged.
        send(new Intent(MonitorService.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertFalse(ShadowLog.getLogsForTag("MonitorService").toString().contains("permission denied"));
        send(new Intent(MonitorService.ACTION_USB_PERMISSION));
        assertTrue(ShadowLog.getLogsForTag("MonitorService").toString().contains("permission denied for device null"));
    }

    @Test
    public void badConfigAndAddWithoutMacOrPermissionAreSkipped() throws Exception {
        // A truncated array: loading fails, no device is kept and the file is left unchanged.
        Files.write(cfg().toPath(), "[{\"mac\": ".getBytes());
        Host.bindSamServices();
        Host.startService();
        assertTrue(NetworkDeviceManager.snapshotDevices().isEmpty());
        // No macaddr extra, so nothing is saved and no command runs.
        send(new Intent(P + "ADD_NETWORK").putExtra("name", "No MAC").putExtra("type", "dhcp"));
        assertEquals("[{\"mac\": ", new String(Files.readAllBytes(cfg().toPath())));
        assertEquals("", commands());

        // The number where an object is expected is skipped and logged, and the entry after it
        // still loads.
        save(cfg(), "1," + dev(GONE, "Gone", "dhcp")); // one unreadable entry
        send(new Intent(P + "REFRESH_NETWORK"));
        assertEquals("Gone", NetworkDeviceManager.findDeviceByMac(GONE).name);
        String logs = ShadowLog.getLogsForTag("NetworkDeviceManager").toString();
        assertTrue(logs.contains("Unable to read config file") && logs.contains("Unable to input line: 1"));

        // another app, without the control permission, is not heard
        android.content.pm.PackageInfo other = new android.content.pm.PackageInfo();
        other.packageName = "org.example.other";
        shadowOf(Host.app().getPackageManager()).installPackage(other);
        // The broadcast comes from the other package's context, so the receiver must ignore it.
        Host.app().createPackageContext(other.packageName, 0).sendBroadcast(new Intent(P + "ADD_NETWORK").putExtra("macaddr", mac));
        Host.idle();
        assertNull(NetworkDeviceManager.findDeviceByMac(mac));
    }
}
