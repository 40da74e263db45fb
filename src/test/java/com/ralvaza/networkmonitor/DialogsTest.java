/*
 * Drives the NetworkMonitor dialogs through Robolectric and checks their results. The editor must
 * reject each bad field with a toast and save prefixed names. Quick configure must send
 * add-network broadcasts or open the editor. The test dialog must ping and record UDP datagrams to
 * files. The settings dialog must save switches, reload detectors and send a hostmode command. The
 * small helpers find a fragment's view by tag, type into fields, click with an idle afterwards,
 * poll with a timeout, and pick functions. Each test resets Host and mounts a fresh temporary
 * folder.
 */
package com.ralvaza.networkmonitor;

import static com.ralvaza.networkmonitor.NetworkMonitorTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.*;

import app.detector.DetectorManager;
import app.fenrerix.FenreRixControl;
import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import net.dalvovio.NetworkDevice;
import network.NetworkDeviceManager;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before public void setUp() {
        Host.reset();
        Host.mountStorage(tmp.getRoot());
    }

    /**
     * Returns null once the tagged fragment is gone, which lets tests assert that a dialog was
     * dismissed.
     */
    static View frag(NetworkMonitor m, String tag) {
        android.app.Fragment f = m.getFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getView();
    }

    static void type(View v, int id, String s) {
        ((TextView) v.findViewById(id)).setText(s);
    }

    static void tap(View v, int id) {
        v.findViewById(id).performClick();
        // Idling after the click runs the posted work, such as toasts and dismissals, before the
        // caller asserts.
        Host.idle();
    }

    /**
     * The helper polls up to 100 times at 100 ms, about 10 s in total, and idles each round. The
     * final assert turns a timeout into a test failure.
     */
    static void until(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            Host.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The function chooser: taps the given rows, then OK. */
    static void choose(View v, int... rows) {
        tap(v, R.id.edit_button);
        ListView l = dialog().getListView();
        // Each position is clicked once in the order given, so a row listed twice would be clicked
        // twice.
        for (int r : rows) l.performItemClick(null, r, r);
        click(AlertDialog.BUTTON_POSITIVE);
    }

    // ---- 4. editor ----
    @Test public void editorFillsFieldsRejectsMistakesAndServiceSavesIt() throws Exception {
        String mac = eth0();
        NetworkMonitor m = screen(radio());
        pick(m, 0, R.id.menu_configuration);
        View v = frag(m, "ConfigDialog");
        assertEquals("eth0 - " + mac + "|Radio|10.9.9.9|255.255.255.0||Full Network|Static", text(v, R.id.interface_name) + "|"
                + text(v, R.id.name) + "|" + text(v, R.id.address) + "|" + text(v, R.id.netmask) + "|" + text(v, R.id.gateway)
                + "|" + text(v, R.id.function) + "|" + ((Spinner) v.findViewById(R.id.address_configuration)).getSelectedItem());
        Object[][] mistakes = {{R.id.name, "", "Device must have a name"}, {R.id.name, "Ra,dio", "Device name can not contain commas"},
                {R.id.address, "10.9.9", "Invalid IP"}, {R.id.netmask, "255.255.0", "Invalid Netmask"},
                {R.id.gateway, "10.9.9.x", "Invalid Gateway"}, {R.id.dns, "8.8", "Invalid DNS"}};
        // For each case the test types the bad value and taps OK. It then expects the toast, with
        // the same dialog still showing, and restores the good value so the next case fails only
        // on its own field.
        for (Object[] k : mistakes) {
            int id = (Integer) k[0];
            String good = text(v, id);
            type(v, id, (String) k[1]);
            tap(v, R.id.ok_button);
            assertEquals(k[2], ShadowToast.getTextOfLatestToast());
            assertSame(v, frag(m, "ConfigDialog"));
            type(v, id, good);
        }
        // After tapping row 0 no function is selected, as the empty field shows; OK is then
        // rejected.
        choose(v, 0);
        assertEquals("", text(v, R.id.function));
        tap(v, R.id.ok_button);
        assertEquals("Device must have at least one function", ShadowToast.getTextOfLatestToast());
        choose(v, 1, 2);
        assertEquals("L3 Rover/SIR/TRE, Pocket DDL", text(v, R.id.function));

        type(v, R.id.address, "10.9.9.10");
        // Ticking the TW box makes the saved name "TW Radio". The empty gateway is stored as
        // 0.0.0.0.
        tap(v, R.id.macHackTW);
        tap(v, R.id.ok_button);
        assertNull(frag(m, "ConfigDialog"));
        NetworkDevice saved = NetworkDeviceManager.findDeviceByMac(mac);
        assertEquals("TW Radio|STATIC|10.9.9.10|0.0.0.0|[ISRV_SIR, POCKET_DDL]", saved.name + "|" + saved.addressMode + "|"
                + saved.ipAddress + "|" + saved.gateway + "|" + Arrays.toString(saved.networkTypes));
        assertTrue(new String(Files.readAllBytes(new File(m.getExternalFilesDir(null), "network.jsonc").toPath())).contains("\"TW Radio\""));

        // switching the prefix box replaces the prefix; no box leaves the bare name
        int[] boxes = {R.id.macHackTW, R.id.macHackArc4, R.id.macHack148C, R.id.macHackMPU5, 0};
        String[] names = {"ARC4 Radio", "TrellisWare-Enabled Radio", "MPU5 Radio", "Radio"};
        for (int i = 0; i < 4; i++) {
            m.findViewById(R.id.refresh_button).performClick();
            Host.idle();
            pick(m, 0, R.id.menu_configuration);
            v = frag(m, "ConfigDialog");
            // After a refresh, the reopened editor shows the saved prefix as its checked box.
            assertTrue(((CheckBox) v.findViewById(boxes[i])).isChecked());
            tap(v, boxes[i]);
            if (boxes[i + 1] != 0) tap(v, boxes[i + 1]);
            tap(v, R.id.ok_button);
            assertEquals(names[i], NetworkDeviceManager.findDeviceByMac(mac).name);
        }
    }

    // ---- 5. quick configure ----
    @Test public void quickConfigureSendsDhcpIgnoredOrProfileDeviceOrOpensEditor() throws Exception {
        NetworkMonitor m = screen(gadget());
        shadowOf(Host.app()).clearBroadcastIntents();
        // The static choice opens the editor instead of broadcasting, so only three
        // ACTION_ADD_NETWORK intents are expected.
        for (int choice : new int[]{R.id.dhcpConfiguration, R.id.ignoreConfiguration, R.id.profileConfiguration, R.id.staticConfiguration}) {
            send(NetworkMonitor.ACTION_NETWORK_LIST, gadget());
            pick(m, 0, R.id.menu_configuration);
            AlertDialog d = dialog();
            if (choice != R.id.profileConfiguration) d.findViewById(choice).performClick(); // the profile is the default
            Spinner profiles = d.findViewById(R.id.profiles);
            assertEquals(choice == R.id.profileConfiguration, profiles.getVisibility() == View.VISIBLE);
            // Selects the profile by its label; this only matters on the round where the profile
            // spinner is visible.
            for (int p = 0; p < profiles.getCount(); p++)
                if ("Harris Falcon IV Radio".equals(profiles.getItemAtPosition(p))) profiles.setSelection(p);
            click(AlertDialog.BUTTON_POSITIVE);
        }
        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(Host.app()).getBroadcastIntents())
            if (NetworkMonitor.ACTION_ADD_NETWORK.equals(i.getAction()))
                sent.add(i.getStringExtra("macaddr") + " " + i.getStringExtra("name") + " " + i.getStringExtra("type"));
        String mac = gadget().macAddress;
        // DHCP keeps the device's own name, Ignore sends "Ignored" with type none, and the profile
        // sends its own name with type dhcp.
        assertEquals(Arrays.asList(mac + " Gadget dhcp", mac + " Ignored none", mac + " Harris Falcon IV Radio dhcp"), sent);
        View v = frag(m, "ConfigDialog");
        assertEquals("Gadget|255.255.255.0|Static", text(v, R.id.name) + "|" + text(v, R.id.netmask) + "|"
                + ((Spinner) v.findViewById(R.id.address_configuration)).getSelectedItem());
        assertEquals("Harris Falcon IV Radio", NetworkDeviceManager.findDeviceByMac(mac).name);
    }

    // ---- 6. test dialog ----
    @Test public void pingShowsSummaryAndBadAddressToasts() throws Exception {
        NetworkMonitor m = screen(radio(), gadget());
        pick(m, 1, R.id.menu_test_network);
        View v = frag(m, "TestDialog");
        assertEquals("Radio", text(v, R.id.name));
        type(v, R.id.address, "10.0.0.1/8");
        // The address field refuses text containing '/', so it stays empty.
        assertEquals("", text(v, R.id.address));
        type(v, R.id.address, "radio.local");
        tap(v, R.id.ping_button);
        // A host name passes the field filter but is rejected with a toast when Ping is tapped.
        assertEquals("Invalid target address", ShadowToast.getTextOfLatestToast());
        type(v, R.id.address, "127.0.0.1");
        tap(v, R.id.ping_button);
        TextView result = v.findViewById(R.id.ping_results);
        assertEquals("Pinging…", result.getText().toString());
        // The Ping button is enabled again only once the run has ended, so the summary is read
        // after that point.
        until(() -> v.findViewById(R.id.ping_button).isEnabled());
        assertTrue(result.getText().toString(), result.getText().toString().startsWith("--- 127.0.0.1 ping statistics ---\n4 packets transmitted, 4 received"));
        assertEquals(Color.GREEN, result.getCurrentTextColor());
    }

    @Test public void recordWritesDatagramsUntilClosedAndBadPortToasts() throws Exception {
        NetworkMonitor m = screen(radio());
        pick(m, 0, R.id.menu_test_network);
        View v = frag(m, "TestDialog");
        tap(v, R.id.record_button);
        assertEquals("Failed to use port", ShadowToast.getTextOfLatestToast());
        type(v, R.id.port, "4o");
        tap(v, R.id.record_button);
        // The toast appends whatever was typed to its message: an empty port gives "Failed to use
        // port", and "4o" gives "Failed to use port4o".
        assertEquals("Failed to use port4o", ShadowToast.getTextOfLatestToast());
        NetworkDevice target = ((NetworkTestDialog) m.getFragmentManager().findFragmentByTag("TestDialog")).target;
        target.macAddress = "02:00:00:00:00:0B"; // its interface is gone
        type(v, R.id.port, "4000");
        tap(v, R.id.record_button);
        assertEquals("Unable to attach to NetworkInterface", ShadowToast.getTextOfLatestToast());
        target.macAddress = eth0();

        // Binding port 0 on loopback gets a free port number; the socket is closed right away so
        // the recorder can bind that port.
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        int port;
        try (DatagramSocket s = new DatagramSocket(0, lo)) {
            port = s.getLocalPort();
        }
        type(v, R.id.address, "127.0.0.1");
        type(v, R.id.port, "" + port);
        tap(v, R.id.record_button);
        TextView result = v.findViewById(R.id.ping_results);
        until(() -> result.getText().toString().equals("recording 127.0.0.1:" + port));
        try (DatagramSocket out = new DatagramSocket(0, lo)) {
            for (String s : new String[]{"one", "two", "three"}) out.send(new DatagramPacket(s.getBytes(), s.length(), lo, port));
        }
        // The three datagrams are 3 + 3 + 5 = 11 bytes.
        until(() -> result.getText().toString().equals("recorded 3 datagrams, 11 bytes"));
        back(m);
        assertFalse(v.isAttachedToWindow());
        // Going back should close the recorder. Polling until the port can be bound again proves
        // its socket was released.
        until(() -> {
            try (DatagramSocket again = new DatagramSocket(port, lo)) {
                return true;
            } catch (SocketException busy) {
                return false;
            }
        });
        File[] files = new File(Environment.getExternalStorageDirectory(), "networkrecordings").listFiles();
        Arrays.sort(files);
        assertEquals(2, files.length);
        // Sorted, the first file has one line per datagram ending in that datagram's offset and
        // length in the second file: 0,3 then 3,3 then 6,5. The second file holds the payloads
        // concatenated.
        assertTrue(new String(Files.readAllBytes(files[0].toPath())).matches("\\d+,0,3\n\\d+,3,3\n\\d+,6,5\n"));
        assertEquals("onetwothree", new String(Files.readAllBytes(files[1].toPath())));
    }

    // ---- 7. settings ----
    @Test public void settingsSaveSwitchesReloadDetectorsAndPushReverseTether() throws Exception {
        NetworkMonitor m = screen();
        // Starts the service and waits until the reverse tether detector is registered as a
        // FenreRixControl listener.
        MonitorService.getInstance().onStartCommand(new Intent(), 0, 1);
        until(() -> FenreRixControl.instance.listeners.contains(DetectorManager.reverseTetherDetector));
        menu(m, R.id.settings);
        // The RNDIS row stays hidden until a hostmode status arrives; after status 0 it is shown.
        assertEquals(View.GONE, dialog().findViewById(R.id.rndis_layout).getVisibility());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertNull(NetworkSettingsDialog.dialog);

        Host.app().sendBroadcast(new Intent("com.ralvaza.hostmode.status").putExtra("status", 0));
        Host.idle();
        menu(m, R.id.settings);
        AlertDialog d = dialog();
        assertEquals(View.VISIBLE, d.findViewById(R.id.rndis_layout).getVisibility());
        assertTrue(((CheckBox) d.findViewById(R.id.random_mac_checkbox)).isChecked());
        // Unticks random MAC and ticks RNDIS, then clears the broadcasts so that only those sent
        // on saving are checked.
        d.findViewById(R.id.random_mac_checkbox).performClick();
        d.findViewById(R.id.rndis_checkbox).performClick();
        shadowOf(Host.app()).clearBroadcastIntents();
        click(AlertDialog.BUTTON_POSITIVE);
        assertNull(NetworkSettingsDialog.dialog);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(m).getBoolean(NetworkSettingsDialog.randomMacKey, true));
        assertFalse(DetectorManager.detectors.contains(DetectorManager.randomMacDetector));
        assertTrue(DetectorManager.detectors.contains(DetectorManager.reverseTetherDetector));
        assertTrue(shadowOf(Host.app()).getBroadcastIntents().stream().anyMatch(i -> "com.atakmap.exec".equals(i.getAction())
                && "hostmode".equals(i.getStringExtra("command")) && "on".equals(i.getStringExtra("args"))));
        // Sends stop-monitor and idles so the service started above handles it before the test
        // ends.
        Host.app().sendBroadcast(new Intent("stop-monitor"));
        Host.idle();
    }
}
