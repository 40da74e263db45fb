/*
 * Runs the main screen of a network monitor. It gathers runtime and all-files permissions, then
 * builds the UI, and talks to a background MonitorService only through broadcasts. Outbound
 * intents ask the service to list, add, enable or remove networks, keyed by MAC address. Inbound
 * STATUS_CHANGED and NETWORK_LIST broadcasts carry JSON strings: parseNetworkList turns them into
 * configuredNetworks, and updateNetworkView sorts those into networkItems for the list adapter.
 * The initialized flag guards everything that needs the layout or the second set of receivers, and
 * onStart and onDestroy key their work off it.
 */
package com.ralvaza.networkmonitor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.build.FileUtils;
import app.fenrerix.FenreRixControl;
import crash.CrashLogger;
import app.usb.UsbDeviceScanner;
import app.usb.DeviceEntry;
import net.dalvovio.NetworkDevice;
import net.dalvovio.NetInterface;
import net.dalvovio.NetInterfaceUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkMonitor extends AppCompatActivity
{

    public static final String LOG_TAG = "NetworkMonitor";
    /**
     * Set in onCreate and read through getAppContext by the static send*Broadcast helpers, so
     * those helpers depend on an activity having been created first.
     */
    public static Context appContext;
    /**
     * Request code for the battery-optimization prompt; when that prompt returns, onActivityResult
     * starts MonitorService.
     */
    public static final int REQUEST_CODE_BATTERY = 10000;
    public static final String ACTION_IGNORE_BATTERY_OPTIMIZATIONS = "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS";
    // Broadcast actions used to add, list and remove managed networks
    public static final String ACTION_ADD_NETWORK = "com.ralvaza.networkmonitor.ADD_NETWORK";
    public static final String ACTION_LIST_NETWORK = "com.ralvaza.networkmonitor.LIST_NETWORK";
    public static final String ACTION_NETWORK_LIST = "com.ralvaza.networkmonitor.NETWORK_LIST";
    public static final String ACTION_REMOVE_NETWORK = "com.ralvaza.networkmonitor.REMOVE_NETWORK";
    public static final String ACTION_REFRESH_NETWORK = "com.ralvaza.networkmonitor.REFRESH_NETWORK";

    // update the UI in NetworkMonitor for status changes.
    public static final String ACTION_STATUS_CHANGED = "com.ralvaza.networkmonitor.STATUS_CHANGED";

    /**
     * Sent by sendEnableBroadcast with a macaddr extra, an optional interfaceName and a
     * string-valued enable extra.
     */
    public static final String ACTION_ENABLE_NETWORK = "com.ralvaza.networkmonitor.ENABLE_NETWORK";

    /**
     * Assigned in onCreate; it holds the onboot flag that onStart and the options menu read and
     * that clearAndQuit turns off.
     */
    public SharedPreferences prefs;
    /**
     * When the all-files settings screen returns with this code, onActivityResult re-enters
     * initializeApp, which checks the grant again.
     */
    public static final int REQUEST_FILE_ACCESS = 301;
    public final static int REQUEST_PERMISSIONS = 315;
    /**
     * Requested as one batch by requestPermissionsWithRetry and checked by hasAllPermissions. That
     * check skips entries that do not apply to the running or targeted SDK, so the whole list is
     * never required on every device.
     */
    public final String[] requiredPermissions = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            "android.permission.POST_NOTIFICATIONS",
            "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"
    };


    /**
     * Collects every line passed to logMessage, each ending in a newline, so showLog can display
     * and save the whole session log.
     */
    public final StringBuilder logBuffer = new StringBuilder();

    /**
     * Computed once when the class loads; showLogDialog and showReportDialog write their files
     * directly beneath this directory.
     */
    public static final String storagePath = Environment.getExternalStorageDirectory().getPath();

    /**
     * Latest network set reported by the service. parseNetworkList empties and refills it on each
     * list broadcast, and buildReport matches interfaces against it by MAC.
     */
    public final List<NetworkDevice> configuredNetworks = new ArrayList<>();

    /**
     * Non-null while a dialog from showProgressDialog is up; the static accessors let that
     * method's timer thread read and clear it.
     */
    public AlertDialog progressDialog;
    /**
     * Handles replies from the service. Status and list broadcasts both carry a networks_json
     * string array, and a non-null array replaces the network list and redraws it. POST_LOG shows
     * the log text in a dialog whose Save button writes nmservicelog.txt.
     */
    public final BroadcastReceiver statusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any exception from malformed extras is caught and logged here instead of propagating
            // out of onReceive.
            try
            {
                String action = intent.getAction();
                BaseBundle extras = intent.getExtras();

                if (action != null)
                {
                    Log.d(LOG_TAG, "received intent: " + action + " " + intent.getStringExtra("macaddr"));
                    switch (action)
                    {
                        case "com.ralvaza.networkmonitor.STATUS_CHANGED":
                            // Without extras there is no list to read, so the current list and
                            // view stay as they are.
                            if (extras == null)
                                break;

                            // parseNetworkList returns false only when the array is missing. The
                            // redraw therefore runs whenever the key is present, even if every
                            // entry failed to parse and the list is now empty.
                            boolean updateNets = parseNetworkList(extras.getStringArray("networks_json"));
                            if (updateNets)
                            {
                                reloadNetworkList(NetworkMonitor.this);
                            }
                            break;

                        case "com.ralvaza.networkmonitor.NETWORK_LIST":
                            if (extras == null)
                                break;

                            boolean update = parseNetworkList(extras.getStringArray("networks_json"));
                            if (update)
                            {
                                reloadNetworkList(NetworkMonitor.this);
                            }
                            break;

                        case "POST_LOG":
                            String logText = intent.getStringExtra("log");

                            postLog(NetworkMonitor.this, logText, "nmservicelog.txt");
                    }
                }
            }
            catch (Exception ex)
            {
                Log.d(LOG_TAG, "error configuring by intent", ex);
            }
        }
    };

    /**
     * Started in onCreate and stopped with quitSafely in onDestroy.
     */
    public HandlerThread handlerThread;
    /**
     * Counts calls to requestPermissions; requestPermissionsWithRetry asks three times at most
     * before switching to the manual-settings dialog.
     */
    public int permissionRetryCount = 0;
    /**
     * Set once initializeApp has built the screen. It stops a second run there and tells onStart
     * and onDestroy whether the views and the progress receiver exist.
     */
    public boolean initialized = false;
    /**
     * Runs the command through sh -c so pipes and arguments work, and returns a header followed by
     * standard output. For "ip route" the result starts with "----- executing: ip route ------"
     * and two newlines. Standard error is not read, and on IOException only the header comes back.
     */
    public static String runShellCommand(final String command)
    {
        BufferedReader commandOutput = null;
        String out = "----- executing: " + command + " ------\n\n";
        try   {
            // Run the command
            Process process = Runtime.getRuntime().exec(new String[] {
                    "sh", "-c", command
            });

            commandOutput = new BufferedReader( new InputStreamReader( process.getInputStream() ) );

            // Reads in chunks of 4096 chars until read returns -1 at end of stream; a return of 0
            // also ends the loop.
            char[] buffer = new char[4096];
            StringBuilder output = new StringBuilder();

            while (true)   {
                final int read = commandOutput.read( buffer );
                if (read > 0)   {
                    output.append(buffer, 0, read);
                } else
                    break;
            }

            out += output.toString();
            // The process is destroyed only after its output has been read to the end.
            process.destroy();

        } catch (IOException e)   {
            Log.d(LOG_TAG, "error", e);
        }
        finally
        {
            // Sits in finally so the reader is closed whether the read finished or threw.
            FileUtils.closeQuietly(commandOutput);
        }

        return out;
    }

    ///////////////////////////////
    /// on create handler
    ///////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // the saved instance state is not passed on
        super.onCreate(null);

        // Published before the registerReceiver calls and static broadcast helpers that depend on
        // it.
        appContext = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Listens for list and status replies from the start, before the permission outcome is
        // known.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NETWORK_LIST);
        filter.addAction(ACTION_STATUS_CHANGED);
        FileUtils.registerReceiver(appContext, statusReceiver, filter);

        handlerThread = new HandlerThread("network.monitor");
        handlerThread.start();

        // If we have all required permissions, initialize the app
        // If not, try to acquire permissions
        if (hasAllPermissions(requiredPermissions))
        {
            // With every permission already granted, setup runs at once. Otherwise
            // onRequestPermissionsResult calls initializeApp when the grants come back.
            initializeApp();
        }
        else
        {
            requestPermissionsWithRetry();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // On return from the all-files settings screen, initializeApp checks the grant again and
        // shows the rationale dialog once more if access is still missing.
        if (requestCode == REQUEST_FILE_ACCESS)
        {
            initializeApp();
        }
        else if (requestCode == REQUEST_CODE_BATTERY)
        {
            // resultCode is not inspected, so returning from the battery prompt starts
            // MonitorService whatever the user chose.
            Intent intent = new Intent(this, MonitorService.class);
            startService(intent);
        }
        else
        {
            // Any other request code is treated as the end of a quick-configure flow, so its
            // dialog is closed.
            QuickConfigureAlert.dismissDialog();
        }
    }

    public static String getStoragePath()
    {
        return storagePath;
    }

    /**
     * The method is synchronized and the initialized flag returns early, so the setup branch
     * completes at most once, although onCreate, onActivityResult and onRequestPermissionsResult
     * can all call it.
     */
    public synchronized void initializeApp()
    {
        if (initialized)
        {
            return;
        }

        // It's required to check for this permission on Android R, or later. on lower versions, full file system
        // is accessible by default
        if ((FileUtils.getTargetSdkVersion(appContext) < Build.VERSION_CODES.R || Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()))
        {
            // Launched first; its result arrives in onActivityResult, which starts MonitorService.
            requestBatteryExemption();

            // The radio states are only logged for diagnostics; nothing here acts on them.
            FenreRixControl tetherManager = FenreRixControl.getInstance(appContext);
            Log.d(LOG_TAG, "tactical data mode: " + tetherManager.getTacticalState());
            Log.d(LOG_TAG, "airplane mode: " + tetherManager.getAirplaneState());
            Log.d(LOG_TAG, "mobile data mode: " + tetherManager.getMobileDataState());
            Log.d(LOG_TAG, "wifi mode: " + tetherManager.getWifiState());
            Log.d(LOG_TAG, "hostmode mode: " + tetherManager.getHostModeState());

            // Crash logs go to acra/logs under external storage. mkdirs and mkdir also return
            // false when the directory already exists, so these messages appear on every start
            // after the first without meaning a real failure.
            File loggingDirectoryNew = new File(Environment.getExternalStorageDirectory() + "/acra/");

            try {
                if (!loggingDirectoryNew.mkdirs()) {
                    Log.e(LOG_TAG, "could not create directory: " + loggingDirectoryNew);
                }

                File loggingDirectory = new File(loggingDirectoryNew, "logs");
                if (!loggingDirectory.mkdir())
                {
                    Log.d(LOG_TAG, "could not create: " + loggingDirectory);
                }

                // The prefix is set even if the directories could not be created, since a mkdir
                // failure here is only logged.
                CrashLogger.getInstance().setLogFilePrefix(loggingDirectory + "/networkmonitor_crash_");

                Log.d(LOG_TAG, "initialized logging directory: " + loggingDirectory);
            } catch (Exception e) {
                Log.d(LOG_TAG, "could not create: " + loggingDirectoryNew);
            }

            // The layout has to be set before any of the findViewById calls below.
            setContentView(R.layout.discover);

            TextView warning = findViewById(R.id.warning);
            TextView warningBadsu = findViewById(R.id.warning_badsu);
            TextView warningTakServices = findViewById(R.id.warningTakServices);

            // The singleton progress manager gets this activity's bar and label, and gets add,
            // clear and interface broadcasts through the receiver registered just after. onDestroy
            // unregisters it only when initialized is true, which matches this registration.
            DetectionProgressViewManager manager = DetectionProgressViewManager.getInstance();
            ProgressBar progressBar = findViewById(R.id.detectionProgressBar);
            TextView textViewDetectionDevices = findViewById(R.id.textViewDetectionDevices);
            manager.attachViews(this, progressBar, textViewDetectionDevices);

            IntentFilter filter = new IntentFilter("com.ralvaza.networkmonitor.DetectionProgressViewManager.ADD_PROGRESS");
            filter.addAction("com.ralvaza.networkmonitor.DetectionProgressViewManager.CLEAR_PROGRESS");
            filter.addAction(DetectionProgressViewManager.ACTION_SET_INTERFACES);
            FileUtils.registerReceiver(appContext, DetectionProgressViewManager.getInstance(), filter);

            // The warning block appears only when the app has neither system access nor the
            // package checked by isTakServicesInstalled. Inside it, the su warning shows only when
            // FileUtils.hasWorkingSu reports false.
            if (!FileUtils.hasSystemAccess() && !FileUtils.isTakServicesInstalled(getPackageManager()))
            {
                warning.setVisibility(View.VISIBLE);

                if (!FileUtils.isTakServicesInstalled(getPackageManager()))
                {
                    warningTakServices.setVisibility(View.VISIBLE);
                }

                if (!FileUtils.hasWorkingSu())
                {
                    warningBadsu.setVisibility(View.VISIBLE);
                }
            }

            try {
                String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                logMessage("Network Monitor Version: " + version);
            } catch (Exception e) {
                logMessage("error retrieving version code");
            }

            // statusReceiver is registered again with a filter that adds POST_LOG, which the
            // onCreate filter lacks.
            IntentFilter filterStopped = new IntentFilter();
            filterStopped.addAction(ACTION_STATUS_CHANGED);
            filterStopped.addAction("POST_LOG");
            FileUtils.registerReceiver(appContext, statusReceiver, filterStopped);

            logMessage("Device Model: " + Build.BRAND + " " + Build.MODEL);
            logMessage("Device Version: " + Build.DISPLAY);

            // Set before setupViews and the first list request. From here on, onStart runs its
            // service-start logic instead of returning early.
            initialized = true;

            setupViews();
            // Asks the service for its networks; the answer comes back asynchronously through
            // statusReceiver.
            sendListRequest();
        }
        else
        {
            // showFileAccessDialog requires R, and that holds here because the condition above can
            // only fail when both the device and the target SDK are R or later.
            showFileAccessDialog(this);
        }
    }
    /**
     * Shows the EULA web view in a dialog whose single OK button just closes it.
     */
    public final void showEulaDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = buildEulaView();
        builder.setView(layout);

        builder.setTitle(R.string.notice)
                .setView(layout);

        builder.setPositiveButton(R.string.ok, null);

        final Dialog dialog = builder.create();
        dialog.show();

        // The window size is applied after show so the dialog fills the screen.
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null)
        {
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Builds a WebView that loads the bundled eula.html asset with JavaScript off. Pinch zoom
     * works but no on-screen zoom buttons appear, and console messages, progress and page loads
     * are logged through the two client classes below.
     */
    public final View buildEulaView()
    {
        WebView webView = new WebView(this);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);

        webView.setWebChromeClient(new ConsoleLogChromeClient());
        webView.loadUrl("about:blank");
        webView.setWebViewClient(new LoggingWebViewClient());
        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        webView.loadUrl("file:///android_asset/eula.html");
        // Opens the page at 90 percent scale.
        webView.setInitialScale(90);
        return webView;
    }

    // Logging for web events

    public static class ConsoleLogChromeClient extends WebChromeClient
    {
        /**
         * Writes each console message to logcat with its source line and file, then lets the
         * default handling decide the return value.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage)
        {
            Log.d(LOG_TAG, consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            Log.d(LOG_TAG, "loading progress: " + progress);
        }
    }

    public static class LoggingWebViewClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            Log.d(LOG_TAG, "ended retrieving: " + url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(LOG_TAG, "started retrieving: " + url);
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Returning false makes the WebView load every link itself instead of handing it to
         * another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Log.d(LOG_TAG, "shouldOverride: " + url);
            return false;
        }
    }

    /**
     * Wires up the buttons, creates the adapter over networkItems, fills it once and registers the
     * wifi receiver. It is called only from initializeApp, after the layout is set.
     */
    public final void setupViews() {
        findViewById(R.id.refresh_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // refreshNetworks only sends a list request. The redraw that follows shows the
                // current list, and the service's reply redraws it again when it arrives.
                refreshNetworks();
                reloadNetworkList(NetworkMonitor.this);
            }
        });

        findViewById(R.id.report_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showReportDialog();
            }
        });

        // The adapter is given networkItems itself, so updateNetworkView changes that list in
        // place and calls notifyDataSetChanged instead of creating a new adapter.
        networkAdapter = new DeviceListAdapter(this, networkItems, networkListener);
        ((ListView) findViewById(R.id.configured_device_list)).setAdapter(networkAdapter);

        updateNetworkView();

        // Stored in wifiReceiver so onStop can unregister it and onStart can tell whether a new
        // one is needed.
        wifiReceiver = new WifiBroadcastReceiver();
        FileUtils.registerReceiver(appContext, wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    /**
     * Static forwarders like this one let anonymous classes and receivers call instance methods
     * through an explicit activity reference.
     */
    public static void triggerNetworkRefresh(NetworkMonitor current)
    {
        current.refreshNetworks();
    }

    public final void showLog()
    {
        showLogDialog(logBuffer.toString(), "nmlog.txt");
    }

    /**
     * Shows the text in a scrolling dialog. Save writes it to storagePath/fileName, replacing any
     * file of that name, and OK just closes.
     */
    public final void showLogDialog(final String text, final String fileName)
    {
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.log_layout, null);
        TextView textView = dialogView.findViewById(R.id.log_text);
        textView.setText(text);

        final ScrollView scroller = dialogView.findViewById(R.id.scroll_view);
        // Posted so the scroll runs after layout, once the text height is known; an immediate
        // scroll would find nothing to scroll.
        scroller.post(new Runnable()
        {
            public void run()
            {
                scroller.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        new AlertDialog.Builder(this)
                .setView(dialogView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // do nothing
                    }
                })
                .setNeutralButton(R.string.save, new DialogInterface.OnClickListener() {


                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        writeFileFor(NetworkMonitor.this, text, getStoragePath() + "/" + fileName);
                    }
                })
                .create()
                .show();
    }

    /**
     * Appends the message unchanged, so callers supply their own line ending; logMessage adds one.
     */
    public final void logAndAppend(final String tag, final String message)
    {
        Log.d(tag, message);
        logBuffer.append(message);
    }

    public final void logMessage(final String message)
    {
        logAndAppend(LOG_TAG, message + "\n");
    }

    /**
     * Returns versionName and versionCode separated by a space, for example "1.2 12", or "not
     * found" when the package lookup fails.
     */
    public final String getAppVersion()
    {
        try
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName + " " + packageInfo.versionCode;
        }
        catch(PackageManager.NameNotFoundException nfe)
        {
            return "not found";
        }
    }

    /**
     * Builds a plain-text diagnostic from build fields, shell ip output, two USB listings, every
     * interface Java can see with its matching configuration, and the uevent scan log, written
     * once as shell commands and once as JSON. The shell commands run synchronously, so the caller
     * waits for each one to finish.
     */
    public final String buildReport()
    {
        StringBuilder report = new StringBuilder();
        int SDKint = Build.VERSION.SDK_INT;
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        String fingerPrint = Build.FINGERPRINT;

        report.append("\n");
        report.append("Build: ").append(SDKint).append("\n");
        report.append("Model: ").append(model).append("\n");
        report.append("Product: ").append(product).append("\n");
        report.append("FingerPrint: ").append(fingerPrint).append("\n\n");
        report.append("Network Monitor Version: ").append(getAppVersion()).append("\n\n");

        // Each section begins with the header from runShellCommand, and only the command's
        // standard output follows it.
        report.append(runShellCommand("ip route"));
        report.append("\n\n");
        report.append(runShellCommand("ip rule"));
        report.append("\n\n");
        report.append(runShellCommand("ip route show table wlan0"));
        report.append("\n\n");
        report.append(runShellCommand("ip route show table eth0"));
        report.append("\n\n");
        report.append(runShellCommand("ip route show table eth1"));
        report.append("\n\n");
        report.append(runShellCommand("ip route show table eth2"));
        report.append("\n\n");
        report.append(runShellCommand("ip route show table usb0"));
        report.append("\n\n");
        report.append(runShellCommand("ip addr list"));

        // Each listing is numbered from 1. IDs print as four uppercase hex digits, so vendor 4660
        // shows as 1234 and 26 shows as 001A.
        UsbManager usbman = (UsbManager) getSystemService(USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbman.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        int count = 0;
        report.append("\n\n").append("------ Attached Devices Using Android calls -----------");
        while (deviceIterator.hasNext())
        {
            UsbDevice device = deviceIterator.next();
            count++;

            report.append("\n").append(count).append(") ");
            report.append("vendorid: ").append(String.format("%1$04X", device.getVendorId()));
            report.append(" productid: ").append(String.format("%1$04X", device.getProductId()));
            report.append(" serialnumber: ").append(device.getSerialNumber());
            report.append(" usbname: ").append(device.getDeviceName());
            report.append(" manufacturername: ").append(device.getManufacturerName());
        }

        // The second listing comes from UsbDeviceScanner and adds the MAC address, USB paths and
        // interface name that each entry maps to.
        Map<String, DeviceEntry> usbDeviceEntries = UsbDeviceScanner.scanDevices();

        count = 0;
        report.append("\n\n").append("------ Attached Devices Using NetworkUsbMapGenerator calls -----------");
        for (Map.Entry<String, DeviceEntry> entry : usbDeviceEntries.entrySet())
        {
            count++;
            String key = entry.getKey();
            DeviceEntry value = entry.getValue();
            report.append("\n").append(count).append(") ");
            report.append("key: ").append(key);
            report.append(" vendorid: ").append(String.format("%1$04X", value.getVendorId()));
            report.append(" productid: ").append(String.format("%1$04X", value.getProductId()));
            report.append(" macaddress: ").append(value.getMacAddress());
            report.append(" usbdevicepath: ").append(value.getUsbDevicePath());
            report.append(" usbname: ").append(value.getDevicePath());
            report.append(" networkinterfacename: ").append(value.getNetworkInterfaceName());
        }

        report.append("\n\n").append("------ Current Network Devices (java) -----------");
        NetworkDevice match;

        try
        {
            // For each interface the IPv4 address is looked up by MAC when there is one, and stays
            // "unconfigured" otherwise. A SocketException from isUp sets up to false for that
            // interface only.
            List<NetInterface> interfaces = NetInterface.getAll();
            for (NetInterface nif : interfaces)
            {
                String macAddress = NetInterfaceUtils.getMacAddress(nif);

                String address = "unconfigured";
                if (macAddress != null)
                {
                    address = NetInterfaceUtils.getIpv4ByMac(macAddress);
                }

                boolean isUp = false;
                try
                {
                    isUp = nif.isUp();
                }
                catch(SocketException ex)
                {
                }
                // The match is reset for each interface and found by a case-insensitive MAC
                // comparison, so AA:BB matches aa:bb. A null interface MAC never matches, because
                // equalsIgnoreCase returns false for null.
                match = null;
                for (NetworkDevice config : configuredNetworks)
                {
                    if (config.macAddress != null && config.macAddress.equalsIgnoreCase(macAddress))
                    {
                        match = config;
                        break;
                    }
                }
                report.append("\n\n");
                report.append(nif.getName());
                report.append(" current address: ").append(address);
                report.append(" mac: ").append(macAddress);
                report.append(" up: ").append(isUp);
                report.append(" configuration: ");
                if (match != null)
                {
                    report.append(match);
                }
                else
                {
                    report.append("not configured");
                }
            }
        }
        catch(SocketException ex)
        {
            // A failure from NetInterface.getAll ends the interface section early, but the rest of
            // the report is still built.
            Log.e(LOG_TAG, "error in populating nets: ", ex);
        }

        report.append("\n\n").append("------ last uevent scan via the NetworkUsbMapGenerator -----------\n");
        // Each scan-log pass has its own try block. A failure writes its stack trace into the
        // report and the JSON pass still runs. Null events, and events with no rendering, are
        // skipped.
        try
        {
            for (UsbDeviceScanner.FileEvent event : UsbDeviceScanner.getScanLog())
            {
                if (event == null)
                    continue;
                String shellEvent = event.toShellCommand();
                if(shellEvent == null)
                    continue;
                report.append(shellEvent).append("\n");
            }
        }
        catch(Exception ex)
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            report.append(sw);
        }
        try
        {
            for (UsbDeviceScanner.FileEvent event : UsbDeviceScanner.getScanLog())
            {
                if (event == null)
                    continue;
                String shellEvent = event.toJson();
                if(shellEvent == null)
                    continue;
                report.append(shellEvent).append("\n");
            }
        }
        catch(Exception ex)
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            report.append(sw);
        }
        report.append("\n\n").append("-------------------------------------------------");

        return report.toString();
    }

    /**
     * Puts a notice before the report, logs it, and shows it with Close and Save. Save writes
     * storagePath/networkinfo_ plus a timestamp in yyyyMMdd-HHmmss form and .txt, then pops the
     * fragment back stack.
     */
    public final void showReportDialog()
    {
        String report = "This is a detailed network report used only for advanced debugging.\n" +
                "---------------------------------------\n\n" +
                buildReport();

        Log.d(LOG_TAG, report);

        final String finalReport = report;
        new AlertDialog.Builder(this)
            .setTitle(R.string.network_engineering_report_advanced)
            .setMessage(report)
            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            })
            .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
                    // The timestamp uses UTC, so file names do not depend on the device's time
                    // zone.
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String format = sdf.format(new Date());
                    writeFileFor(NetworkMonitor.this, finalReport, getStoragePath() + "/networkinfo_" + format + ".txt");

                    FragmentManager fm = getSupportFragmentManager();
                    // Requests one pop for each entry counted at the start, which removes the test
                    // and config fragments added with addToBackStack.
                    for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                        fm.popBackStack();
                    }
                }
            })
            .create()
            .show();
    }

    /**
     * Adds the test fragment over the whole content area and puts it on the back stack, so Back
     * removes it.
     */
    public void showTestDialog(NetworkDevice config)
    {
        NetworkTestDialog test = new NetworkTestDialog(config);
        FragmentTransaction ftm = getSupportFragmentManager().beginTransaction();
        ftm.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ftm.add(android.R.id.content, test, "TestDialog")
                .addToBackStack(null)
                .commit();
    }

    /**
     * A null config gets an error toast instead of an editor. Otherwise the edit fragment is
     * layered over the content the same way as the test dialog.
     */
    public void showConfigDialog(NetworkDevice config)
    {
        if (config == null)
        {
            showErrorToast("Error Adding Network");
            return;
        }

        EditNetworkDialog configDialog = new EditNetworkDialog(config);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction
                .add(android.R.id.content, configDialog, "ConfigDialog")
                .addToBackStack(null)
                .commit();
    }

    /**
     * Also used for success messages; each message goes to the error log and to a long toast.
     */
    public final void showErrorToast(final String errorMessage)
    {
        Log.e(LOG_TAG, errorMessage);

        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Accessors used by the timer thread in showProgressDialog; setProgressDialog returns the
     * dialog it stored.
     */
    public static AlertDialog getProgressDialog(NetworkMonitor current)
    {
        return current.progressDialog;
    }

    public static AlertDialog setProgressDialog(NetworkMonitor current, AlertDialog dialog)
    {
        current.progressDialog = dialog;
        return dialog;
    }

    /**
     * Rebuilds configuredNetworks from one JSON object per string. Malformed JSON is logged and
     * skipped, and entries that NetworkDevice.fromJson returns as null are dropped. A null array
     * returns false and leaves the old list; an empty array clears it and returns true. For
     * example, three strings of which one is not JSON leave two devices.
     */
    public final boolean parseNetworkList(String[] listedDevices)
    {
        if (listedDevices == null)
            return false;
        
        configuredNetworks.clear();

        for (String jsonString : listedDevices) {
            try {
                JSONObject json = new JSONObject(jsonString);

                NetworkDevice config = NetworkDevice.fromJson(json);
                if (config == null)
                    continue;

                configuredNetworks.add(config);

            } catch (JSONException e) {
                Log.v(LOG_TAG, "invalid json format: " + jsonString);
            }
        }

        return true;
    }

    /**
     * Tears everything down. Each managed network gets a remove broadcast and the local list is
     * cleared. After a one-second pause the network.jsonc file under external storage is deleted,
     * start-on-boot is turned off, MonitorService is stopped and the activity finishes. Called
     * from the menu, so the pause blocks the UI thread.
     */
    public final void clearAndQuit() {
        // first clear all managed devices
        for (NetworkDevice config : configuredNetworks)
        {
            Log.d(LOG_TAG, "unconfiguring: " + config);
            sendRemoveBroadcast(config);
        }

        configuredNetworks.clear();

        // wait a second
        try {
            // The pause sits between the remove broadcasts and the deletion of the file and the
            // service stop, giving the broadcast receivers a second first.
            Thread.sleep(1000);
        } catch (Exception ignore) {
        }

        // now delete the config file
        File netconfig = new File(Environment.getExternalStorageDirectory(), "atak/network.jsonc");
        try {
            if (!netconfig.delete()) {
                Log.d(LOG_TAG, "could not delete: " + netconfig);
            }
        } catch (Exception ex) {
            Log.d(LOG_TAG, "stopUnconfigureQuit failed to delete file: " + netconfig);
        }

        // Turned off so that a later boot launch reaches the branch in onStart that finishes
        // instead of starting the service.
        prefs.edit().putBoolean("onboot", false).apply();

        // now stop the monitor service
        Intent stopServiceIntent = new Intent(this, MonitorService.class);
        stopService(stopServiceIntent);

        finish();
    }

    // currently always reports the interface as ready
    public boolean notifyInterfaceReady(final String interfaceName, String technology)
    {
        return true;
    }

    /**
     * Broadcasts a list request with no extras; statusReceiver handles the reply asynchronously.
     */
    public final void sendListRequest() {
        Intent intent = new Intent(ACTION_LIST_NETWORK);
        sendBroadcast(intent);
    }

    /**
     * Sorts a snapshot of configuredNetworks by case-insensitive name with null names last: beta,
     * null, Alpha becomes Alpha, beta, null. The clear happens on the calling thread, while the
     * refill and the adapter notification run on the UI thread.
     */
    public final void updateNetworkView() {
        networkItems.clear();
        final List<NetworkDevice> sorted = new ArrayList<>(configuredNetworks);
        Collections.sort(sorted, new Comparator<NetworkDevice>() {
            @Override
            public int compare(NetworkDevice first, NetworkDevice second) {
                if (first == second) {
                    return 0;
                }
                if (first.name == null) {
                    return second.name == null ? 0 : 1;
                }
                if (second.name == null) {
                    return -1;
                }
                return first.name.toLowerCase().compareTo(
                        second.name.toLowerCase());
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getNetworkItems(NetworkMonitor.this).addAll(sorted);
                getNetworkAdapter(NetworkMonitor.this).notifyDataSetChanged();
            }
        });
    }

    public static ArrayList getNetworkItems(NetworkMonitor current) {
        return current.networkItems;
    }

    public final void refreshNetworks()
    {
        sendListRequest();
    }

    /**
     * Backing list for the adapter; only updateNetworkView clears and refills it.
     */
    public final ArrayList<NetworkDevice> networkItems = new ArrayList<>();
    public static DeviceListAdapter getNetworkAdapter(NetworkMonitor current) {
        return current.networkAdapter;
    }
    public DeviceListAdapter networkAdapter;


    /**
     * Handles actions from the rows of the device list.
     */
    public final DeviceListAdapter.ActionListener networkListener = new DeviceListAdapter.ActionListener() {
        @Override
        public void onConfigure(NetworkDevice config) {
            try {
                // A device with address mode NONE gets the quick-configure alert; any other mode
                // opens the full editor.
                if (config.addressMode == NetworkDevice.AddressMode.NONE) {
                    QuickConfigureAlert.show(NetworkMonitor.this, config);
                } else {
                    showConfigDialog(config);
                }
            }
            catch(Exception ex)
            {
                // If that fails, the editor opens on a new STATIC config that carries only the
                // MAC, and the error text is shown in a toast.
                showConfigDialog(new NetworkDevice(config.macAddress, null, null, NetworkDevice.AddressMode.STATIC));
                showErrorToast("ERROR: " + ex.getLocalizedMessage());
            }
        }

        @Override
        public void onTestNetwork(NetworkDevice config) {
            showTestDialog(config);
        }

        @Override
        public void onDeleteConfiguration(final NetworkDevice config) {
            new AlertDialog.Builder(NetworkMonitor.this)
                .setTitle(R.string.confirm_delete)
                .setMessage(R.string.are_you_sure_delete)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The removal is sent to the service and applied locally at once, so the
                        // list redraws without waiting for a reply. remove finds the entry in
                        // configuredNetworks by equals.
                        sendRemoveBroadcast(config);
                        configuredNetworks.remove(config);
                        showErrorToast("Network Successfully removed");
                        reloadNetworkList(NetworkMonitor.this);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create().show();
        }
    };

    public static void reloadNetworkList(NetworkMonitor current)
    {
        current.updateNetworkView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.network_discovery, menu);

        // The checkmark shows the stored onboot flag, which defaults to true when it has never
        // been set, the same default onStart uses.
        MenuItem onboot = menu.findItem(R.id.onboot);
        onboot.setChecked(prefs.getBoolean("onboot", true));

        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The progress receiver was registered only if initializeApp finished, hence the early
        // return before it is unregistered.
        handlerThread.quitSafely();
        unregisterReceiver(statusReceiver);

        if (!initialized)
            return;

        unregisterReceiver(DetectionProgressViewManager.getInstance());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.clear) {
            clearAndQuit();
            return true;
        }
        else if (id == R.id.onboot)
        {
            // Flips the stored start-on-boot flag. This branch does not return true, so the method
            // goes on to return false.
            boolean checked = !item.isChecked();
            item.setChecked(checked);
            prefs.edit().putBoolean("onboot", checked).apply();
        }
        else if (id == R.id.quit) {
            // Stops the service and closes the screen without removing configured networks, unlike
            // the clear item.
            Intent stopServiceIntent = new Intent(this, MonitorService.class);
            stopService(stopServiceIntent);
            finish();
            return true;
        }
        else if (id == R.id.view_log) {
            showLog();
            return true;
        }
        else if (id == R.id.view_service_log) {
            // Sent through the application context; statusReceiver shows the log text of any
            // POST_LOG broadcast in a dialog.
            Intent intent = new Intent("get-log");
            getApplicationContext().sendBroadcast(intent);
            return true;
        }
        else if (id == R.id.about) {
            showAboutDialog();
            return true;
        }
        else if (id == R.id.refresh) {
            // The view redraws at once with the current list, and the service's reply redraws it
            // again.
            sendListRequest();
            updateNetworkView();
            return true;
        }
        else if (id == R.id.view_report) {
            showReportDialog();
            return true;
        }
        else if (id == R.id.settings) {
            NetworkSettingsDialog.getInstance().show();
            return true;
        }

        return false;
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it. Show EULA opens the EULA
     * dialog and dismisses this one.
     */
    public final void showAboutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.network_monitor_s, "7.8.4 (24d9060)"))
                .setMessage(R.string.distribution)
                .setCancelable(false)
                .setPositiveButton(R.string.show_eula, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showEula(NetworkMonitor.this);
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(R.string.dismiss, null);

        builder.show();
    }

    /**
     * Overwrites the file with the text plus one line separator and shows the path in a toast. On
     * IOException it shows an error toast instead. The writer is closed in every case.
     */
    public final void writeTextFile(String text, String filename) {
        BufferedWriter outputWriter = null;
        try
        {
            outputWriter = new BufferedWriter(new FileWriter(filename));
            outputWriter.write(text);
            outputWriter.newLine();

            showErrorToast("wrote " + filename);
        }
        catch (IOException ex)
        {
            // best effort
            showErrorToast("error saving " + filename);
        } finally {
            FileUtils.closeQuietly(outputWriter);
        }
    }

    /**
     * Shows one progress dialog at a time: while progressDialog is non-null, further calls do
     * nothing. A timer thread sleeps ten seconds, then dismisses and clears the dialog. Pressing
     * OK interrupts the sleep, so the same thread clears it at once. The non-cancelable settings
     * block Back and taps outside.
     */
    public synchronized void showProgressDialog(String title, String message)
    {
        if (progressDialog == null)
        {

            final Thread waitThread = new Thread()
            {
                public void run()
                {
                    try
                    {
                        Thread.sleep(10000);
                    }
                    catch (Exception ignored)
                    {

                    }
                    AlertDialog dialog = getProgressDialog(NetworkMonitor.this);
                    if (dialog != null)
                    {
                        dialog.dismiss();
                    }
                    setProgressDialog(NetworkMonitor.this, null);
                }
            };
            waitThread.start();


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            waitThread.interrupt();
                        }
                    });

            progressDialog = builder.create();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    /**
     * On every wifi state change, enabled or not, a refresh and redraw are scheduled five seconds
     * later on the main thread. wlan0 is reported ready only for the enabled state, and that
     * result is ignored.
     */
    public class WifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);

            if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                notifyInterfaceReady("wlan0", "wifi");
            }

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    triggerNetworkRefresh(NetworkMonitor.this);
                    reloadNetworkList(NetworkMonitor.this);
                }
            }, 5000);
        }
    }

    public WifiBroadcastReceiver wifiReceiver = null;

    /**
     *  Check if we have all required permissions
     *  @param permissions to check
     *  @return true if all required permissions have been granted, else false
     */
    public final boolean hasAllPermissions(String[] permissions) {
        // Entries skipped for the running SDK count as granted, and the first remaining denied
        // entry returns false. For example, on an Android 12 device POST_NOTIFICATIONS is skipped
        // and only the other entries decide.
        for (String permission : permissions)
        {
            boolean isAndroid11 = FileUtils.getTargetSdkVersion(appContext) >= Build.VERSION_CODES.R;
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.P && permission.equals(Manifest.permission.FOREGROUND_SERVICE))) {
                // FOREGROUND_SERVICE does not exist prior to Android P.
                continue;
            }

            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && permission.equals(Manifest.permission.POST_NOTIFICATIONS))) {
                // POST_NOTIFICATIONS is dangerous permission, not required prior to Android 13.
                continue;
            }

            // storage permissions are not checked on Android 13+ when targeting Android 11 or later
            if (isAndroid11 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
                continue;
            }

            if (isAndroid11 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                continue;
            }

            if (checkSelfPermission(permission) == android.content.pm.PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the results in request order. It skips storage permissions on Android 13+ for builds
     * targeting R or later, and skips POST_NOTIFICATIONS on every version. The first other denial
     * restarts the request cycle; only when there is none does initializeApp run. An empty result
     * array, as when a request is interrupted, also reaches initializeApp.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (int i = 0; i < grantResults.length; i++) {
            boolean isAndroid11 = FileUtils.getTargetSdkVersion(appContext) >= Build.VERSION_CODES.R;
            // storage permissions are not checked on Android 13+ when targeting Android 11 or later
            if (isAndroid11 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])) {
                continue;
            }

            if (isAndroid11 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                continue;
            }

            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.P && permissions[i].equals(Manifest.permission.FOREGROUND_SERVICE)))
            {
                // FOREGROUND_SERVICE does not exist prior to Android P.
                continue;
            }

            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && permissions[i].equals(Manifest.permission.POST_NOTIFICATIONS))) {
                 // POST_NOTIFICATIONS is dangerous permission, not required prior to Android 13.
                continue;
            }

            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && permissions[i].equals(Manifest.permission.POST_NOTIFICATIONS)))
            {
                 // a denied POST_NOTIFICATIONS does not block startup
                continue;
            }

            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                Log.e(LOG_TAG, "permission denied: " + permissions[i]);
                requestPermissionsWithRetry();
                return;
            }
        }

        initializeApp();
    }

    /**
     * Asks the user to grant permissions
     * If the user denies permissions 3 times a dialog points to the app settings
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public final void requestPermissionsWithRetry()
    {
        // The system prompt is shown three times at most. The fourth call shows a non-cancelable
        // dialog that opens this app's settings page and finishes the activity. The counter lives
        // on the instance, so a recreated activity starts again at zero.
        if (permissionRetryCount < 3)
        {
            permissionRetryCount++;
            requestPermissions(requiredPermissions, REQUEST_PERMISSIONS);
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.permission_warning);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.permit_manually, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package",
                            getPackageName(), null));
                    startActivity(intent);
                    finish();
                }
            });

            builder.show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Before initialization this method does no receiver or service work; the permission and
        // file-access flows call initializeApp later.
        if (!initialized) {
            Log.d(LOG_TAG, "permissions have not yet been accepted for network monitor");
            return;
        }

        // onStop lets the wifi receiver go; take it on again
        if (wifiReceiver == null) {
            wifiReceiver = new WifiBroadcastReceiver();
            FileUtils.registerReceiver(appContext, wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        }

        // A boot launch is marked by the onBootStartup string extra. Removing it sends later
        // onStart calls for the same intent down the manual path.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("onBootStartup") != null) {
            getIntent().removeExtra("onBootStartup");

            // With start-on-boot on (the default), the service starts and the activity steps aside
            // through Back; with it off, the activity just finishes.
            if (prefs.getBoolean("onboot", true)) {
                Log.d(LOG_TAG, "starting the network monitor post boot");
                Intent startServiceIntent = new Intent(this, MonitorService.class);
                startService(startServiceIntent);
                onBackPressed();
            } else {
                Log.d(LOG_TAG, "on boot is false, do not start the network monitor");
                finish();
            }
        } else {
            Log.d(LOG_TAG, "manually starting the network monitor");
            // A manual start always starts the service and asks for the list; the toast only notes
            // that start-on-boot is off.
            if (!prefs.getBoolean("onboot", true)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Network Monitor is not set to start on bootup.  To enable, press Options and select Start on Boot.", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            Intent startServiceIntent = new Intent(this, MonitorService.class);
            startService(startServiceIntent);
            refreshNetworks();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try
        {
            // Unregisters and clears the wifi receiver so onStart builds a new one. The exception
            // thrown when the receiver is null or already unregistered is swallowed.
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Asks the service to change a device's enabled state. The enable extra is the string form of
     * the negated disabled flag, so a disabled device sends "true". Does nothing for null.
     * interfaceName is added only when the device currently resolves to an interface.
     */
    public static void sendEnableBroadcast(NetworkDevice managedDevice)
    {
        if (managedDevice == null) {
            return;
        }

        Intent intent = new Intent(ACTION_ENABLE_NETWORK);

        intent.putExtra("macaddr", managedDevice.macAddress);
        NetInterface iface = managedDevice.getNetInterface();
        if (iface != null)
        {
            intent.putExtra("interfaceName", iface.getName());
        }
        // mark the enable to be the opposite of the current disabled status
        intent.putExtra("enable", String.valueOf(!managedDevice.isDisabled()));

        Context context = getAppContext();
        context.sendBroadcast(intent);
    }

    public static void writeFileFor(NetworkMonitor current, String logText, String path)
    {
        current.writeTextFile(logText, path);
    }

    /**
     * The only button opens the all-files access screen for this package. The dialog cannot be
     * cancelled, and its result returns through onActivityResult with REQUEST_FILE_ACCESS.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    public static void showFileAccessDialog(Activity activity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.file_system_changes);
        builder.setMessage(R.string.rationale_file_system);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.i_understand, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Uri uri = Uri.parse("package:com.ralvaza.networkmonitor");
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);

                activity.startActivityForResult(intent, REQUEST_FILE_ACCESS);
            }
        });
        builder.create().show();
    }

    public static void showEula(NetworkMonitor current) {
        current.showEulaDialog();
    }

    /**
     * Sends the macaddr and name extras for the service to identify the entry; the caller passes a
     * non-null device.
     */
    public static void sendRemoveBroadcast(NetworkDevice managedDevice)
    {
        Intent intent = new Intent(ACTION_REMOVE_NETWORK);

        intent.putExtra("macaddr", managedDevice.macAddress);
        intent.putExtra("name", managedDevice.name);

        Context context = getAppContext();
        context.sendBroadcast(intent);
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Sends the full device description. Name, serialized network types, the address-mode value
     * and the disabled flag are always included; address, netmask, gateway, dns and default route
     * are added only in STATIC mode. Null devices are ignored.
     */
    public static void sendAddBroadcast(NetworkDevice managedDevice)
    {
        if (managedDevice == null)
        {
            return;
        }

        Intent intent = new Intent(ACTION_ADD_NETWORK);

        intent.putExtra("macaddr", managedDevice.macAddress);
        intent.putExtra("name", managedDevice.name);
        intent.putExtra("networkTypes", NetworkDevice.CotType.serialize(managedDevice.networkTypes));
        intent.putExtra("type", managedDevice.addressMode.getValue());
        
        if (managedDevice.addressMode == NetworkDevice.AddressMode.STATIC) {
            intent.putExtra("macaddr", managedDevice.macAddress);
            intent.putExtra("address", managedDevice.ipAddress);
            intent.putExtra("netmask", managedDevice.netmask);
            intent.putExtra("gateway", managedDevice.gateway);
            intent.putExtra("dns", managedDevice.dns);
            intent.putExtra("defroute", managedDevice.defaultRoute);
        }
        intent.putExtra("disabled", managedDevice.isDisabled());

        Context context = getAppContext();
        context.sendBroadcast(intent);
    }

    /**
     * Used by statusReceiver to show a service log delivered by a POST_LOG broadcast.
     */
    public static void postLog(NetworkMonitor current, final String logText, final String fileName)
    {
        current.showLogDialog(logText, fileName);
    }

    /**
     * Opens the system prompt that exempts this package from battery optimization. If the intent
     * cannot be started, the exception is logged, and MonitorService is not started from this
     * path.
     */
    public void requestBatteryExemption()
    {
        try {
            final Intent intent = new Intent(ACTION_IGNORE_BATTERY_OPTIMIZATIONS);
            Uri data = Uri.parse("package:" + getPackageName());
            intent.setData(data);

            startActivityForResult(intent, REQUEST_CODE_BATTERY);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to disable battery optimizations.");
        }
    }
}
