/*
 * Prepares a Robolectric application the way these tests need it. `reset` wipes the static fields
 * the app keeps. `mountStorage` and `grantPermissions` set up storage and permissions.
 * `bindSamServices` makes binds to the exec action reach a freshly created SamService, and
 * `startService` and `launch` build the monitor service and the main activity. Tests call `reset`
 * first, then the setup steps, then `startService` or `launch`; each of these two drains the main
 * looper so posted work and broadcasts have run before the test checks anything.
 */
package com.ralvaza.networkmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ralvaza.samservices.SamService;
import com.ralvaza.networkmonitor.scanner.TnrIpAddressRequestBroadcastReceiver;

import app.fenrerix.FenreRixControl;
import app.usb.UsbDeviceScanner;
import net.dalvovio.NetInterface;
import net.dalvovio.NetInterfaceUtils;
import network.NetworkDeviceManager;
import status.StatusChecker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * What Android does for the app here: grants the permissions, binds the samservices stand-in,
 * starts the monitor service and launches the main screen. Also clears the app's static state, which
 * Robolectric keeps from one test to the next.
 */
public final class Host {
    /**
     * Granted in one call by grantPermissions; NetworkMonitorTest also filters this list to grant
     * everything except the READ and WRITE storage permissions.
     */
    public static final String[] PERMISSIONS = {
            "android.permission.INTERNET", "android.permission.CHANGE_NETWORK_STATE",
            "android.permission.ACCESS_NETWORK_STATE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE", "android.permission.RECEIVE_BOOT_COMPLETED",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.POST_NOTIFICATIONS",
            "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", "android.permission.MANAGE_EXTERNAL_STORAGE"};

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Belongs first in each test's setup, before storage, permissions or the service touch these
     * fields; the status thread is stopped before its owner is dropped so it does not keep running
     * under the next test.
     */
    public static void reset() {
        if (FenreRixControl.instance != null) {
            // its receiver went with the previous test's application
            FenreRixControl.instance.statusThread.requestStop();
            FenreRixControl.instance = null;
        }
        NetworkDeviceManager.appContext = null;
        NetworkDeviceManager.commandService = null;
        NetworkDeviceManager.serviceConnected = false;
        NetworkDeviceManager.routingConfigured = false;
        NetworkDeviceManager.managedDevices.clear();
        NetInterface.resolver = null;
        NetInterfaceUtils.cacheByMac.clear();
        UsbDeviceScanner.devicesByMac.clear();
        UsbDeviceScanner.rootPath = "";
        StatusChecker.internalInterfaces.clear();
        TnrIpAddressRequestBroadcastReceiver.tnrIpAddress = null;
        DetectionProgressViewManager.instance = null;
        QuickConfigureAlert.dialog = null;
        NetworkSettingsDialog.dialog = null;
        // Empties the service log buffer so log tests see only lines written during their own run.
        MonitorService.logBuilder.setLength(0);
        // Clears the commands SamService recorded, which tests compare as whole joined strings.
        SamService.commands.clear();
    }

    /** Mounts the shared storage at dir. */
    public static void mountStorage(java.io.File dir) {
        // The directory is created before Robolectric is told to use it as external storage and as
        // an external dir.
        dir.mkdirs();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        org.robolectric.shadows.ShadowEnvironment.addExternalDir(dir.getAbsolutePath());
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
        // the package of our uid, which the all-files access check asks for
        shadowOf(app().getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app().getPackageName());
    }

    /** Installs the samservices stand-in and binds it under the component the app asks for. */
    public static void bindSamServices() {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "com.ralvaza.samservices";
        // Registers a package under the helper's name with the shadow package manager, separately
        // from the bind registration below.
        shadowOf(app().getPackageManager()).installPackage(info);
        Intent intent = new Intent("com.atakmap.exec");
        intent.setClassName("com.ralvaza.samservices", "com.ralvaza.samservices.SamService");
        // A SamService is actually created so the binder its onBind returns is what the app
        // receives; commands sent through it land in SamService.commands.
        SamService sam = Robolectric.buildService(SamService.class).create().get();
        // Only an intent matching this one, the exec action plus the explicit class, is answered
        // with this component and binder.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.ralvaza.samservices", "com.ralvaza.samservices.SamService"), sam.onBind(intent));
    }

    public static ServiceController<MonitorService> startService() {
        // create() runs onCreate only; onStartCommand is left for a test to call through the
        // returned controller.
        ServiceController<MonitorService> service = Robolectric.buildService(MonitorService.class).create();
        idle();
        return service;
    }

    public static ActivityController<NetworkMonitor> launch(Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // draining the looper.
        ActivityController<NetworkMonitor> controller = Robolectric.buildActivity(NetworkMonitor.class, intent).setup();
        idle();
        return controller;
    }

    public static void idle() {
        // Runs every task already due on the main looper; delayed tasks stay queued until a test
        // advances the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
