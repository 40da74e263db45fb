/*
 * Static helpers used across the app. They register receivers for broadcasts from other apps on
 * every SDK level, close streams while ignoring errors, and probe what the process may do: system
 * uid, a working su, an installed service package, an emulator, or DHCP tools. They also do IPv4
 * arithmetic on dotted-quad strings, where toInt packs an address into one int so masks and prefix
 * lengths become plain bit operations. None of the methods keep state.
 */
package app.build;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import net.dalvovio.NetworkDevice.CotType;

import network.NetworkDeviceManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

/**
 * Helpers for receivers, files, addresses and the checks of what this device lets the app do.
 */
public final class FileUtils {

    /**
     * Each octet alternative covers 250-255, 200-249, 100-199 and 0-99 without a leading zero, so
     * "256" and "01" fail. The pattern has no anchors: Matcher.matches tests a whole string, while
     * find also accepts an address inside longer text.
     */
    public static final Pattern IP_ADDRESS_PATTERN = Pattern.compile(
            "((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])");

    /** What may be typed as a host: letters, digits, dots, dashes and underscores. */
    public static final Pattern namePattern = Pattern.compile("[A-Za-z0-9._-]*");

    public static final String SAM_SERVICES_PACKAGE = "com.ralvaza.samservices";

    /**
     * Android 13 and later need the export flag; the status broadcasts come from other apps.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // The three-argument form with RECEIVER_EXPORTED is used only from Android 13; older
        // levels take the plain form. The return value is the matching sticky broadcast, or null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        }
        return context.registerReceiver(receiver, filter);
    }

    public static void closeQuietly(Closeable closeable) {
        close(closeable);
    }

    public static void close(Closeable closeable) {
        // A null closeable is a no-op, and an IOException from close is dropped, so a caller's
        // finally block never raises a second exception.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    public static boolean hasSystemAccess() {
        return Process.myUid() == Process.SYSTEM_UID;
    }

    public static boolean isTakServicesInstalled(PackageManager pm) {
        try {
            pm.getPackageInfo(SAM_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when "su -c id" answers as root.
     */
    public static boolean hasWorkingSu() {
        BufferedReader reader = null;
        try {
            java.lang.Process p = Runtime.getRuntime().exec(new String[]{"su", "-c", "id"});
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            boolean root = false;
            // All output is read before waitFor, so the process cannot stall on a full pipe. Any
            // line containing uid=0 makes the result true, and a missing su makes exec throw,
            // which gives false.
            while ((line = reader.readLine()) != null) {
                root |= line.contains("uid=0");
            }
            p.waitFor();
            return root;
        } catch (IOException | InterruptedException e) {
            return false;
        } finally {
            closeQuietly(reader);
        }
    }

    public static boolean isEmulated(Context context) {
        return Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }

    /**
     * Before Marshmallow, DHCP runs through dhcpdbg or netcfg.
     */
    public static boolean isLegacyOs(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * DHCP needs the command service or one of the device's DHCP tools.
     */
    public static boolean isDhcpSupported(Context context) {
        // The checks stop at the first true one, so the two tool files are looked up only without
        // a command service on Marshmallow or later.
        return NetworkDeviceManager.getCommandService() != null || isLegacyOs(context)
                || new File("/system/bin/dhcptool").exists() || new File("/system/bin/dhcpdbg").exists();
    }

    public static int toPrefixLength(String mask) {
        return Integer.bitCount(toInt(mask));
    }

    public static String networkAddress(String address, String mask) {
        int n = toInt(address) & toInt(mask);
        return (n >>> 24) + "." + ((n >> 16) & 0xff) + "." + ((n >> 8) & 0xff) + "." + (n & 0xff);
    }

    public static int toInt(String address) {
        String[] parts = address.trim().split("\\.");
        int n = 0;
        for (int i = 0; i < 4; i++) {
            // The first part ends in the top byte, and & 0xff keeps only the low 8 bits, so "300"
            // counts as 44. Fewer than four parts throw ArrayIndexOutOfBoundsException, and parts
            // after the fourth are ignored.
            n = (n << 8) | (Integer.parseInt(parts[i]) & 0xff);
        }
        return n;
    }

    public static File getFile(String path) {
        return new File(path);
    }

    public static File getFile(File parent, String child) {
        return new File(parent, child);
    }

    public static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The text after start up to the next end, or to the end of data when end does not follow;
     * "" when start is missing.
     */
    public static String extractBetween(String data, String start, String end) {
        int from = data.indexOf(start);
        if (from < 0) {
            return "";
        }
        from += start.length();
        // The end is searched only after the start text, so data "a[x]b]" with start "[" and end
        // "]" gives "x".
        int to = data.indexOf(end, from);
        return to < 0 ? data.substring(from) : data.substring(from, to);
    }

    public static String toDisplayString(CotType[] types) {
        StringBuilder sb = new StringBuilder();
        if (types != null) {
            for (CotType type : types) {
                // Labels are joined by "<br>". Any value other than COT_BOTH or ISRV_SIR, a null
                // element included, shows as "Pocket DDL".
                sb.append(sb.length() == 0 ? "" : "<br>").append(type == CotType.COT_BOTH ? "Full Network"
                        : type == CotType.ISRV_SIR ? "L3 Rover/SIR/TRE" : "Pocket DDL");
            }
        }
        return sb.toString();
    }
}
