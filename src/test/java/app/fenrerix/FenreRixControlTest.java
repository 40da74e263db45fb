/*
 * Checks that each mode setter sends an exec broadcast with a command and args, followed by a
 * status request that names the action the reply should come back on. It also checks that incoming
 * status broadcasts update the toggle states and notify listeners. setUp stops and joins the
 * singleton's status thread before clearing the captured broadcasts, so that every broadcast read
 * by sent() comes from the calls made inside the test itself. sent() clears the list after reading
 * it, which is why each assertion sees only the broadcasts sent since the previous one.
 */
package app.fenrerix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.ralvaza.networkmonitor.Host;

import app.fenrerix.FenreRixControl.ToggleState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mode commands and status broadcasts of FenreRixControl. */
@RunWith(RobolectricTestRunner.class)
public class FenreRixControlTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    FenreRixControl control;

    @Before
    public void setUp() throws InterruptedException {
        Host.reset();
        Host.mountStorage(tmp.getRoot());
        control = FenreRixControl.getInstance(Host.app());
        control.statusThread.requestStop(); // its periodic status requests would mix with the ones read here
        // join() waits until the thread has really ended; without it, a status request could still
        // land after the clear below.
        control.statusThread.join();
        shadowOf(Host.app()).clearBroadcastIntents();
    }

    @After
    public void tearDown() {
        control.dispose();
    }

    /** The exec broadcasts sent: command, args and the action the status answer is expected on. */
    static String sent() {
        StringBuilder sb = new StringBuilder();
        for (Intent i : shadowOf(Host.app()).getBroadcastIntents()) {
            // A null "return" extra adds nothing. Otherwise substring(12) drops the first 12
            // characters of the action, so "com.ralvaza.hostmode.status" prints as
            // "hostmode.status".
            String back = i.getStringExtra("return");
            sb.append(i.getStringExtra("command")).append(' ').append(i.getStringExtra("args"))
                    .append(back == null ? "" : ">" + back.substring(12)).append('|');
        }
        // Clearing here is what scopes every later sent() call to the broadcasts made since the
        // previous call.
        shadowOf(Host.app()).clearBroadcastIntents();
        return sb.toString();
    }

    @Test
    public void modeCommandsGoOutAsExecBroadcasts() {
        control.setHostModeEnabled(true);
        control.setWifiModeEnabled(false);
        assertEquals("hostmode on|hostmode status>hostmode.status|wifimode off|wifimode status>wfm.status|", sent());
        // Enabling cellular mode first turns tactical and airplane mode off, then turns mobile
        // data on, and requests status after each of the three commands.
        control.setCellularMode(true);
        assertEquals("tacticalmode off|tacticalmode status>tdm.status|airplanemode off|airplanemode status>apm.status"
                + "|mobiledatamode on|mobiledatamode status>mdm.status|", sent());

        // With the cell_wifi_control preference false, the wifi and cellular setters below send
        // nothing, so only the two hostmode broadcasts remain.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean("com.ralvaza.networkmonitor.settings.detector.cell_wifi_control", false).commit();
        control.setWifiModeEnabled(true);
        control.setCellularMode(false);
        control.setHostModeEnabled(false);
        assertEquals("hostmode off|hostmode status>hostmode.status|", sent());
    }

    @Test
    public void statusBroadcastsUpdateStatesAndCallListeners() {
        // A one-element array lets the lambda change the count even though a captured local must
        // be effectively final.
        int[] calls = new int[1];
        control.addListener(() -> calls[0]++);
        // As the assertions below show, status 1 maps to TE_ENABLED and status 0 maps to
        // TE_DISABLED.
        Host.app().sendBroadcast(new Intent("com.ralvaza.hostmode.status").putExtra("status", 1));
        Host.app().sendBroadcast(new Intent("com.ralvaza.wfm.status").putExtra("status", 0));
        // The repeated wifi status carries the same value as the one before it, so it exercises
        // the path where the state does not change.
        Host.app().sendBroadcast(new Intent("com.ralvaza.wfm.status").putExtra("status", 0));
        Host.idle();
        assertEquals(ToggleState.TE_ENABLED, control.getHostModeState());
        assertEquals(ToggleState.TE_DISABLED, control.getWifiState());
        // No tactical status was sent, so that state is still TE_UNKNOWN.
        assertEquals(ToggleState.TE_UNKNOWN, control.getTacticalState());
        assertEquals(2, calls[0]); // the unchanged wifi state calls no one
    }
}
