/*
 * Checks that an uncaught exception on any thread, once the NetworkMonitor activity has been
 * launched, is both written to a crash log file and handed on to the default handler that was in
 * place before. setUp resets the host and mounts a temporary folder as storage, so each run starts
 * with no log files.
 */
package crash;

import static org.junit.Assert.*;

import android.content.Intent;

import com.ralvaza.networkmonitor.Host;
import com.ralvaza.networkmonitor.NetworkMonitor;


import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen's crash log. */
@RunWith(RobolectricTestRunner.class)
public class CrashLoggerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Captured when the test instance is built, before the test installs its own handler, so
     * tearDown can put it back and the lambda handler does not leak into later tests.
     */
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void setUp() {
        Host.reset();
        Host.mountStorage(tmp.getRoot());
        Host.grantPermissions();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    public void uncaughtExceptionIsWrittenAndPassedOn() throws Exception {
        Throwable[] passed = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed[0] = e);
        Host.bindSamServices();
        Host.launch(new Intent(Host.app(), NetworkMonitor.class));
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "crasher");
        crash.start();
        // The uncaught-exception handler runs on the crashing thread before that thread ends, so
        // after join both the log file and passed[0] are already set.
        crash.join();
        assertEquals("boom", passed[0].getMessage());
        File[] logs = new File(tmp.getRoot(), "acra/logs").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("networkmonitor_crash_\\d+\\.txt"));
        String text = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(text.startsWith("thread: crasher") && text.contains("IllegalStateException: boom"));
    }
}
