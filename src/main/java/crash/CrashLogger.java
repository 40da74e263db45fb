package crash;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes each uncaught exception to a file named by the prefix and the time, then passes it on to
 * the handler that was there before.
 */
public class CrashLogger implements Thread.UncaughtExceptionHandler {
    public static CrashLogger instance;

    public volatile String logFilePrefix;
    public Thread.UncaughtExceptionHandler previous;

    public static synchronized CrashLogger getInstance() {
        if (instance == null) {
            instance = new CrashLogger();
        }
        return instance;
    }

    public synchronized void setLogFilePrefix(String prefix) {
        logFilePrefix = prefix;
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try (PrintWriter out = new PrintWriter(new FileWriter(logFilePrefix + System.currentTimeMillis() + ".txt"))) {
            out.println("thread: " + thread.getName());
            error.printStackTrace(out);
        } catch (IOException ignored) {
        }
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
