/*
 * Keeps a shared list of network devices mapped to host interfaces, saves it to a
 * JSON-with-comments file plus a preferences store, and configures interfaces by issuing ip and
 * DHCP commands. runCommand sends each command through a bound CommandService when one is
 * connected; otherwise it broadcasts an intent and, outside emulated environments, also runs the
 * command through su. loadConfig fills managedDevices, discoverDevices and listUnmanagedInterfaces
 * compare live interfaces against that list, and addDevice and removeDeviceByMac change the list
 * and then call saveConfig. applyConfig sends each device to configureStatic or runDhcp, which
 * share the lock monitor and both call configureRouting first. init must set appContext before
 * setEnabled, loadConfig or saveConfig, because they use it.
 */
package network;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import status.NetworkStatus;
import app.build.FileUtils;
import app.service.CommandService;
import app.usb.DeviceEntry;
import app.usb.UsbDeviceScanner;

import com.ralvaza.networkmonitor.MonitorService;
import com.ralvaza.networkmonitor.scanner.TnrIpAddressRequestBroadcastReceiver;

import net.dalvovio.NetInterface;
import net.dalvovio.NetInterfaceUtils;
import net.dalvovio.NetworkDevice;
import net.dalvovio.NetworkDevice.AddressMode;
import net.dalvovio.NetworkDevice.CotType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkDeviceManager {
    /**
     * Broadcast by saveConfig only after a successful write, so listeners can reload the mapping.
     */
    public static final String ACTION_CONFIG_ALTERED = "com.ralvaza.networkmonitor.CONFIG_ALTERED";

    public static final String TAG = "NetworkDeviceManager";
    /**
     * Live device list shared by every method here; snapshotDevices hands out copies so callers
     * can iterate while the list changes.
     */
    public final static List<NetworkDevice> managedDevices = new ArrayList<>();
    /**
     * Set by the first configureRouting call; nothing shown clears it, so the rule table is
     * rebuilt at most once while the class is loaded.
     */
    public static boolean routingConfigured = false;
    /**
     * Monitor held by resetInterface, runDhcp and configureStatic so their multi-step ip command
     * sequences do not interleave.
     */
    public static final Object lock = new Object();
    /**
     * While null, runCommand falls back to the broadcast intent and the su shell path.
     */
    public static CommandService commandService = null;
    /**
     * Volatile because it is written from binder callbacks and read by isServiceReady on other
     * threads.
     */
    public static volatile boolean serviceConnected = false;
    public static final String USB_NAMES_PREFS = "UsbNames";
    public static Context appContext;
    /**
     * On connect, the stub is stored and handed to NetInterface as its resolver, and
     * serviceConnected becomes true only if the version call succeeds.
     */
    public final static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            setCommandService(CommandService.Stub.asInterface(service));
            NetInterface.setResolver(NetworkDeviceManager.getCommandService());
            // A RemoteException here leaves the service stored but serviceConnected false, so
            // isServiceReady stays false even though runCommand already routes through the
            // service.
            try {
                Log.d(TAG, "connected to service version: " + NetworkDeviceManager.getCommandService().getVersion());
                setServiceConnected(true);
            } catch (RemoteException e) {
                Log.e(TAG, "error reading the service version", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "disconnected from service");
            setCommandService(null);
        }
    };

    /**
     * The first context wins and later calls keep it, but every call still tries a bind.
     */
    public static void init(Context context) {
        if (appContext == null) {
            appContext = context;
        }
        bindCommandService();
    }

    /**
     * Passing true reloads the whole map from disk and replaces the list. Passing false drops
     * every entry without resetting any interface. Both cases rebind the service.
     */
    public synchronized static void setEnabled(boolean status) {
        if (status) {
            Log.d(TAG, "enabling/refreshing network device management for the map in: " + appContext.getExternalFilesDir(null));
            loadConfig();
        } else {
            Log.d(TAG, "disabling network device management");
            managedDevices.clear();
        }
        bindCommandService();
    }

    /**
     * Does nothing without a context. A false bind result or an exception leaves commandService
     * null, so commands take the broadcast path.
     */
    public static void bindCommandService() {
        if (appContext != null) {
            try {
                Intent intent = new Intent("com.atakmap.exec");
                intent.setClassName("com.ralvaza.samservices", "com.ralvaza.samservices.SamService");
                boolean status = appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                if (!status) {
                    Log.d(TAG, "failed to create service");
                }
            } catch (Exception e) {
                Log.e(TAG, "service binding not supported by this version of samservices");
                // commands fall back to broadcast intents
            }
        }
    }

    /**
     * Clears all shared state, so init must run again before any method that reads appContext.
     */
    public static void release() {
        if (appContext != null) {
            appContext.unbindService(serviceConnection);
        }
        commandService = null;
        appContext = null;
        managedDevices.clear();
    }

    /**
     * Returns a Process only on the su path; the service path, the "static" command and emulated
     * environments return null, which waitForProcess turns into a short pause. Params are split on
     * runs of spaces and each piece is single-quoted, with embedded quotes written as '\''; e.g.
     * "ip" with "link set dev usb0 up" becomes su -c "ip 'link' 'set' 'dev' 'usb0' 'up'".
     */
    public static Process runCommand(Runtime runtime, String command, String params) {
        MonitorService.logMessage("executing command: " + command + " " + params);
        if (commandService != null) {
            try {
                commandService.execute(command, params);
            } catch (RemoteException e) {
                MonitorService.logMessage("error executing ieri for: " + command + " " + params);
            }
        } else {
            Intent intent = new Intent("com.atakmap.exec");
            intent.putExtra("command", command);
            intent.putExtra("args", params);
            if (appContext != null) {
                appContext.sendBroadcast(intent);
            }
            // "static" has no shell form here, so it is only sent as the broadcast.
            if (command.equals("static")) {
                return null;
            }
            if (FileUtils.isEmulated(appContext)) {
                return null;
            }
            if (runtime != null) {
                try {
                    return runtime.exec(new String[]{"su", "-c", command + " '" + String.join("' '", params.replace("'", "'\\''").split(" +")) + "'"});
                } catch (Exception ex) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Returns true whenever no exception is thrown; the command's exit status is never read.
     */
    public static boolean setInterfaceEnabled(String ifname, boolean enabled) {
        try {
            Runtime r = Runtime.getRuntime();
            Process p;
            if (enabled) {
                Log.d(TAG, "Enabling interface " + ifname);
                p = runCommand(r, "ip", "link set dev " + ifname + " up");
            } else {
                Log.d(TAG, "Disabling interface " + ifname);
                p = runCommand(r, "ip", "link set dev " + ifname + " down");
            }
            waitForProcess(p);
            return true;
        } catch (Exception e) {
            Log.v(TAG, "error occurred: " + e);
            return false;
        }
    }

    /**
     * Takes the link down and flushes its addresses but does not bring it back up. Returns false
     * only for a null name or an exception.
     */
    public static boolean resetInterface(String name) {
        synchronized (lock) {
            boolean retval = true;
            if (name == null) {
                return false;
            }
            try {
                Runtime runtime = Runtime.getRuntime();
                waitForProcess(runCommand(runtime, "ip", "link set dev " + name + " down"));
                waitForProcess(runCommand(runtime, "ip", "addr flush dev " + name));
            } catch (Exception e) {
                retval = false;
                Log.e(TAG, "error: ", e);
            }

            return retval;
        }
    }

    /**
     * Picks the DHCP client by what exists on the device: dhcptool first, then dhcpdbg (also used
     * on legacy OS builds), else netcfg with "<if> dhcp". Callers wait for it to finish, which is
     * why applyConfig runs it on its own thread.
     */
    public static boolean runDhcp(String ifname) {
        synchronized (lock) {
            boolean retval = true;
            configureRouting();
            try {
                Log.v(TAG, "starting dynamic configuration: " + ifname);
                Runtime r = Runtime.getRuntime();
                File dhcp = new File("/system/bin/dhcptool");
                File dhcpdbg = new File("/system/bin/dhcpdbg");
                Process p = null;
                if (dhcp.exists()) {
                    Log.d(TAG, "using marshallow fallback");
                    p = runCommand(r, "dhcptool", ifname);
                } else {
                    if (dhcpdbg.exists() || FileUtils.isLegacyOs(appContext)) {
                        p = runCommand(r, "dhcpdbg", ifname);
                    } else {
                        p = runCommand(r, "netcfg", ifname + " dhcp");
                    }
                }
                waitForProcess(p);
                waitForProcess(runCommand(r, "ip", "route replace 224.0.0.0/4 dev " + ifname));
            } catch (Exception e) {
                retval = false;
                Log.v(TAG, "error occurred: " + e);
            }

            return retval;
        }
    }

    /**
     * Iterates a snapshot, so concurrent adds or removes cannot break the loop. The first device
     * whose name equals the label wins, and label must not be null.
     */
    public static NetworkDevice findByLabel(String label) {
        for (NetworkDevice d : snapshotDevices()) {
            if (label.equals(d.name)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Rewrites network.jsonc and the UsbNames preferences from scratch in the same pass. Devices
     * without a MAC are left out of both. Returns false with no context or on an IOException, and
     * sends ACTION_CONFIG_ALTERED only on success.
     */
    public static boolean saveConfig() {
        try {
            if (appContext == null) {
                Log.e(TAG, "Application context not set");
                return false;
            }
            SharedPreferences prefs = appContext.getSharedPreferences(USB_NAMES_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            // Cleared so that removed devices drop out; if writing throws before apply, this
            // editor is discarded and the old preferences stay.
            ed.clear();
            File df = new File(appContext.getExternalFilesDir(null), "network.jsonc");
            FileWriter fw = null;
            try {
                fw = new FileWriter(df);
                fw.write("//network map file created " + new java.util.Date() + "\r\n");
                fw.write("//type values  " + CotType.describeValues() + "\r\n");
                fw.write("//config values  " + AddressMode.describeValues() + "\r\n");
                fw.write("[" + "\r\n");
                // A comma goes before every element after the first, so the array stays valid for
                // any count, including zero devices ("[" then "]").
                boolean start = false;
                for (NetworkDevice md : managedDevices) {
                    if (md.macAddress == null) {
                        continue;
                    }
                    if (!start) {
                        start = true;
                        fw.write(md.toJson(true).toString() + "\r\n");
                    } else {
                        fw.write("," + "\r\n" + md.toJson(true).toString());
                    }
                    // Keyed by MAC for the device key and by device name for the USB fields, so
                    // two devices with the same name overwrite each other's name-keyed entries.
                    ed.putString(md.macAddress, md.deviceKey);
                    ed.putInt(md.name + ".productid", md.productId);
                    ed.putInt(md.name + ".vendorid", md.vendorId);
                    ed.putString(md.name + ".usbProductName", md.productName);
                    ed.putString(md.name + ".usbSerialNumber", md.serialNumber);
                }
                fw.write("\r\n]" + "\r\n");
                ed.apply();
            } finally {
                FileUtils.close(fw);
            }

        } catch (IOException e) {
            return false;
        }

        appContext.sendBroadcast(new Intent(ACTION_CONFIG_ALTERED));
        return true;
    }

    public static CommandService getCommandService() {
        return commandService;
    }

    /**
     * The flag is set before the commands, so a failed rule setup is not retried on later calls.
     */
    public static void configureRouting() {

        //adjust routing - ensure that wlan0 supersedes data for data devices
        if (!routingConfigured) {
            routingConfigured = true;
            Log.d(TAG, "routing adjustments");
            try {
                Runtime r = Runtime.getRuntime();
                waitForProcess(runCommand(r, "ip", "rule flush"));
                waitForProcess(runCommand(r, "ip", "rule add from all table main"));
                waitForProcess(runCommand(r, "ip", "rule add from all table default"));
                // ip consults rules in rising priority order, so wlan0's table (23000) is checked
                // before rmnet_data0 (24000) and rmnet_data1 (24100).
                waitForProcess(runCommand(r, "ip", "rule add from all lookup wlan0 priority 23000"));
                waitForProcess(runCommand(r, "ip", "rule add from all lookup rmnet_data0 priority 24000"));
                waitForProcess(runCommand(r, "ip", "rule add from all lookup rmnet_data1 priority 24100"));
            } catch (Exception e) {
                Log.e(TAG, "error: ", e);
            }
        }
    }

    /**
     * Needs ifname, address and mask, and returns false without them. It replaces all addresses on
     * the interface, lets ip derive the broadcast address ("brd +"), and brings the link up before
     * touching routes.
     */
    public static boolean configureStatic(String ifname, String address, String mask, String gateway, boolean setDefault, String dns) {
        synchronized (lock) {
            boolean retval = true;
            if (ifname == null || address == null || mask == null) {
                return false;
            }

            Log.d(TAG, "attempting configuration of: " + ifname + " " + address + "/" + mask + "->" + gateway + " with dns " + dns);
            configureRouting();

            try {
                Runtime r = Runtime.getRuntime();
                waitForProcess(runCommand(r, "ip", "addr flush dev " + ifname));
                waitForProcess(runCommand(r, "ip", "addr add " + address + "/" + FileUtils.toPrefixLength(mask) + " brd + dev " + ifname));
                waitForProcess(runCommand(r, "ip", "link set " + ifname + " up"));
                if (gateway != null && gateway.length() > 3 && !gateway.equals("0.0.0.0")) {
                    // setDefault swaps the system default route. Otherwise only the route for this
                    // address's subnet is pointed at the gateway.
                    if (setDefault) {
                        waitForProcess(runCommand(r, "ip", "route delete default"));
                        waitForProcess(runCommand(r, "ip", "route add default via " + gateway));
                    } else {
                        waitForProcess(runCommand(r, "ip", "route change " + FileUtils.networkAddress(address, mask) + "/" + FileUtils.toPrefixLength(mask) + " via " + gateway));
                    }
                    waitForProcess(runCommand(r, "ip", "route replace 224.0.0.0/4 dev " + ifname));
                }
                // The message fields are "ifname,address,dns,gateway,mask" joined by commas; an
                // invalid gateway becomes an empty field, and a null dns appears as the text
                // "null".
                runCommand(r, "static", ifname + "," + address + "," + dns + "," + ((gateway == null || gateway.length() <= 3 || gateway.equals("0.0.0.0")) ? "" : gateway) + "," + mask);
                // Sent without waiting, so it may still be in flight when this method returns.
                runCommand(r, "ip", "route replace 224.0.0.0/4 dev " + ifname);
            } catch (Exception e) {
                retval = false;
                Log.e(TAG, "error: ", e);
            }
            return retval;
        }
    }

    /**
     * A null process means the command went through the service or a broadcast, so a 200 ms sleep
     * stands in for completion. Otherwise stdout is drained so the child cannot block on a full
     * pipe before waitFor returns.
     */
    public static void waitForProcess(Process p) {
        if (p == null) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                //ignore
            }
            return;
        }

        try {
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(p.getInputStream()));
            try {
                while (reader.readLine() != null) {
                    //do nothing
                }
            } catch (IOException ex) {
                //ignore
            }
            //when the children out grow their parent, processes become zombies
            p.waitFor();
            // Called after waitFor so the finished process's resources are released.
            p.destroy();
        } catch (InterruptedException e) {
            Log.e(TAG, "error: ", e);
        }
    }

    public static CommandService setCommandService(CommandService cs) {
        return commandService = cs;
    }

    public static boolean setServiceConnected(boolean serviceConnected) {
        return NetworkDeviceManager.serviceConnected = serviceConnected;
    }

    /**
     * True only on API level 31 (Android S) or later and only after a successful version
     * handshake.
     */
    public static boolean isServiceReady() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && serviceConnected;
    }

    /**
     * Compares MACs ignoring case; a null mac never matches and yields null.
     */
    public synchronized static NetworkDevice findDeviceByMac(String mac) {
        for (NetworkDevice d : managedDevices) {
            if (d != null && d.macAddress != null && d.macAddress.equalsIgnoreCase(mac)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Matches on each device's live interface, so a device whose interface is absent is never
     * found.
     */
    public static synchronized NetworkDevice findDeviceByInterface(String ifName) {
        for (NetworkDevice d : managedDevices) {
            NetInterface ni = d.getNetInterface();
            if (ni != null && ni.getName() != null && ni.getName().equalsIgnoreCase(ifName)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Returns the first match; devices with unknown ids (-1) all match a -1 query.
     */
    public synchronized static NetworkDevice findDeviceByIds(int vendorId, int productId) {
        for (NetworkDevice d : managedDevices) {
            if (d.vendorId == vendorId && d.productId == productId) {
                return d;
            }
        }
        return null;
    }

    /**
     * Searches only unmanaged interfaces, so a MAC that already belongs to a managed device
     * returns null. The first IPv4 address found is returned.
     */
    public static String findIpv4Address(String mac) {
        if (mac != null) {
            Collection<NetInterface> nets = listUnmanagedInterfaces();
            for (NetInterface ni : nets) {
                if (mac.equals(NetInterfaceUtils.getMacAddress(ni))) {
                    for (InetAddress ia : Collections.list(ni.getInetAddresses())) {
                        if (ia instanceof Inet4Address) {
                            return ia.getHostAddress();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * New devices start Unconfigured with address mode NONE, so applyConfig only logs them until a
     * mode is chosen.
     */
    public static NetworkDevice createDevice(NetInterface ni, int vendorId, int productId, String serial, String productName, String key, String label) {
        NetworkDevice md = new NetworkDevice(NetInterfaceUtils.getMacAddress(ni));
        md.addressMode = AddressMode.NONE;
        md.interfaceName = ni.getName();
        md.name = label;
        md.status = NetworkStatus.Unconfigured;
        md.productId = productId;
        md.vendorId = vendorId;
        md.serialNumber = serial;
        md.productName = productName;
        md.deviceKey = key;
        md.ipAddress = NetInterfaceUtils.getIpv4Address(ni);
        return md;
    }

    /**
     * Ignored devices and devices whose interface cannot be resolved are skipped. Static setup
     * runs on the caller's thread, while DHCP runs on a thread named "config-<ifname>" because the
     * client call waits for the lease.
     */
    public static void applyConfig(NetworkDevice md) {
        if (md == null || md.isIgnored()) {
            return;
        }
        configureRouting();
        final NetInterface ni = NetInterfaceUtils.getInterfaceFor(md);
        if (ni != null) {
            if (md.addressMode == AddressMode.STATIC) {
                configureStatic(ni.getName(), md.ipAddress, md.netmask, md.gateway, md.defaultRoute, md.dns);
                // Devices whose name contains "TNR" also publish their static address to the TNR
                // broadcast receiver.
                if (md.name.contains("TNR")) {
                    TnrIpAddressRequestBroadcastReceiver.setTnrIpAddress(md.ipAddress);
                }
            } else if (md.addressMode == AddressMode.DHCP) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        NetworkDeviceManager.runDhcp(ni.getName());
                    }
                });
                t.setName("config-" + ni.getName());
                t.start();
            } else {
                Log.d(TAG, "no config: " + md);
            }
        }
    }

    /**
     * Always returns true. Devices in NONE mode are left untouched because nothing was configured
     * on them.
     */
    public static boolean resetDeviceInterface(NetworkDevice md) {
        if (md != null) {
            if (md.addressMode == AddressMode.NONE) {
                return true;
            }
            NetInterface ni = NetInterfaceUtils.getInterfaceFor(md);
            if (ni != null) {
                resetInterface(ni.getName());
            }
        }
        return true;
    }

    /**
     * Updates the key and USB names of the first device matching the vendor/product id pair.
     */
    public static boolean updateDevice(String key, int vendorId, int productId, String productName, String serial) {
        // Changes the device objects shared with managedDevices (the snapshot copies only the
        // list) and does not save; callers must call saveConfig to persist the change.
        for (NetworkDevice md : snapshotDevices()) {
            if (md.vendorId == vendorId && md.productId == productId) {
                md.setDeviceKey(key);
                md.setProductName(productName);
                md.setSerialNumber(serial);
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces any entry with the same MAC (ignoring case), fills only -1 ids from the USB scan
     * registry, appends the device, and returns saveConfig's result.
     */
    public static boolean addDevice(NetworkDevice md) {
        if (md == null) {
            return false;
        }
        NetworkDevice found = null;
        for (NetworkDevice d : managedDevices) {
            if (d.macAddress != null && d.macAddress.equalsIgnoreCase(md.macAddress)) {
                found = d;
                break;
            }
        }

        DeviceEntry registry = UsbDeviceScanner.getDeviceByMac(md.macAddress);

        if (found != null) {
            managedDevices.remove(found);
        }

        if (registry != null) {
            //prefer new over old
            if (md.vendorId == -1) {
                md.vendorId = registry.getVendorId();
            }
            if (md.productId == -1) {
                md.productId = registry.getProductId();
            }
        }
        managedDevices.add(md);
        return saveConfig();
    }

    /**
     * Applies the registry entry, if available for a specific device
     *
     * @param md   the device to update
     * @param mac  the MAC address to look up in the registry
     */
    public static void applyRegistryEntry(NetworkDevice md, String mac) {
        // Unlike addDevice, this overwrites all four USB fields whenever a registry entry exists.
        DeviceEntry registry = UsbDeviceScanner.getDeviceByMac(mac);
        if (registry != null) {
            md.setProductId(registry.getProductId());
            md.setVendorId(registry.getVendorId());
            md.setSerialNumber(registry.getSerialNumber());
            md.setProductName(registry.getProductName());
        }
    }

    /**
     * The key, vendor id and product id must all match; a device with a null key never matches.
     */
    public static boolean hasMapping(String key, int vendorId, int productId) {
        for (NetworkDevice d : snapshotDevices()) {
            if (d.deviceKey != null && d.deviceKey.equals(key) && d.vendorId == vendorId && d.productId == productId) {
                return true;
            }
        }
        return false;
    }

    public static boolean removeDevice(String mac) {
        return removeDeviceByMac(mac, false);
    }

    /**
     * The loop returns right after removing, so the iterator never advances past the removal.
     * Interfaces with an address mode are reset first, and false means no MAC matched.
     */
    public static boolean removeDeviceByMac(String mac, boolean temporary) {
        for (NetworkDevice d : managedDevices) {
            if (d.macAddress != null && d.macAddress.equalsIgnoreCase(mac)) {
                if (d.addressMode != AddressMode.NONE) {
                    resetDeviceInterface(d);
                }
                managedDevices.remove(d);
                return saveConfig();
            }
        }
        return false;
    }

    /**
     * The list is read-only and copied under the class lock, but its elements are the live device
     * objects.
     */
    public synchronized static List<NetworkDevice> snapshotDevices() {
        return Collections.unmodifiableList(new ArrayList<>(managedDevices));
    }

    public static void clearDevices() {
        managedDevices.clear();
    }

    /**
     * Builds candidate devices for each unmanaged interface without adding them to the list. Each
     * gets the lowest free "Network n" label, with n from 1 to 99, that is neither used in this
     * run nor held by a managed device; e.g. with "Network 1" managed, two new interfaces get
     * "Network 2" and "Network 3". If all are taken, the loop ends on "Network 99".
     */
    public static List<NetworkDevice> discoverDevices() {
        List<NetworkDevice> devices = new ArrayList<>();
        Collection<NetInterface> unmanaged = listUnmanagedInterfaces();

        ArrayList<String> discoveredNames = new ArrayList<>();
        for (NetInterface ni : unmanaged) {
            String key = "";
            int vendorId = -1;
            int productId = -1;
            String serial = null, productName = null;
            DeviceEntry en = UsbDeviceScanner.getDeviceByMac(NetInterfaceUtils.getMacAddress(ni));
            // A registry hit supplies the ids, the USB names and the device path used as the key.
            if (en != null) {
                vendorId = en.getVendorId();
                productId = en.getProductId();
                serial = en.getSerialNumber();
                productName = en.getProductName();
                key = en.getDevicePath();
                String label = "Network Unknown";
                for (int n = 1; n < 100; n++) {
                    label = "Network " + n;
                    if (!discoveredNames.contains(label)) {
                        NetworkDevice foundDev = findByLabel(label);
                        if (foundDev == null) {
                            discoveredNames.add(label);
                            break;
                        }
                    }
                }
                devices.add(createDevice(ni, vendorId, productId, serial, productName, key, label));
            } else {
                String label = "Network Unknown";
                // with a single USB device and a single interface, assume they belong together
                UsbManager manager = (UsbManager) MonitorService.getAppContext().getSystemService(Context.USB_SERVICE);
                HashMap<String, UsbDevice> mapping = manager.getDeviceList();
                if (mapping.size() == 1 && unmanaged.size() == 1) {
                    UsbDevice dev = mapping.values().iterator().next();
                    key = dev.getDeviceName();
                    vendorId = dev.getVendorId();
                    productId = dev.getProductId();

                    // These getters can throw when USB permission is missing; the value then stays
                    // null.
                    try {
                        serial = dev.getSerialNumber();
                    } catch (Exception ex) {
                    }
                    try {
                        productName = dev.getProductName();
                    } catch (Exception ex) {
                    }

                    DeviceEntry register = new DeviceEntry(key, productId, vendorId, serial, productName, ni.getName(), NetInterfaceUtils.getMacAddress(ni), null);
                    UsbDeviceScanner.devicesByMac.put(key, register);
                }
                for (int n = 1; n < 100; n++) {
                    label = "Network " + n;
                    if (!discoveredNames.contains(label)) {
                        NetworkDevice foundDev = findByLabel(label);
                        if (foundDev == null) {
                            discoveredNames.add(label);
                            break;
                        }
                    }
                }
                // Created with the interface name, then given the computed label so the naming
                // matches the registry branch.
                NetworkDevice md = createDevice(ni, vendorId, productId, serial, productName, key, ni.getName());
                md.name = label;
                devices.add(md);

            }
        }
        return devices;
    }

    /**
     * Lists interfaces not managed by the network manager
     */
    public static Collection<NetInterface> listUnmanagedInterfaces() {
        // Keyed by MAC, so interfaces that share a MAC collapse to the last one seen.
        Map<String, NetInterface> nets = new HashMap<>();
        try {
            List<NetInterface> interfaces = NetInterface.getAll();
            for (NetInterface ni : interfaces) {
                String name = ni.getName();
                if (name == null) {
                    continue;
                }
                /* ignore all except a small list */
                if (name.startsWith("eth")
                        || name.startsWith("nw")
                        || name.startsWith("usb")
                        || name.startsWith("rmnet_data")
                        || name.startsWith("wlan")
                        || name.startsWith("rndis")) {

                    // An interface without a MAC can never be matched to a device, so it is left
                    // out.
                    String key = NetInterfaceUtils.getMacAddress(ni);
                    if (key != null) {
                        nets.put(key, ni);
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, "error in populating nets: ", ex);
        }

        // remove all interfaces already handled
        for (NetworkDevice md : new ArrayList<>(managedDevices)) {
            // Iterates a copy so changes to the list during the scan cannot break the loop;
            // removal uses the stored MAC string exactly.
            nets.remove(md.macAddress);
        }

        return nets.values();
    }

    public static synchronized void loadConfig() {
        // Cleared first, so a missing or unreadable file leaves no managed devices.
        managedDevices.clear();
        FileInputStream fis;

        File f = appContext.getExternalFilesDir(null);

        File df;


        try {
            // If the file still sits in the older external-storage folder and the app folder has
            // none, it is moved there before loading.
            File aDir = new File(Environment.getExternalStorageDirectory() + "/atak/");
            File f2 = new File(aDir, "network.jsonc");
            df = new File(f, "network.jsonc");
            if (f2.exists()) {
                if (!df.exists()) { // move the file to the right location
                    f2.renameTo(df);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "error migrating the jsonc file", ex);
        }


        fis = null;
        try {
            df = new File(f, "network.jsonc");
            if (df.exists()) {
                try {
                    fis = new FileInputStream(df);
                    // The buffer is sized to the file length so one read can take in the whole
                    // file.
                    final byte[] buffer = new byte[(int) df.length()];
                    fis.read(buffer);
                    JSONArray jo = new JSONArray(new String(buffer));

                    for (int i = 0; i < jo.length(); i++) {
                        // Each entry is parsed on its own, so a bad entry is logged and skipped
                        // without losing the others; a null result from fromJson is dropped.
                        try {
                            NetworkDevice md = NetworkDevice.fromJson(jo.getJSONObject(i));
                            Log.d(TAG, "Line: " + jo.get(i).toString());
                            if (md != null) {
                                Log.d(TAG, "pid " + md.productId + " vid " + md.vendorId);
                                managedDevices.add(md);
                            }
                        } catch (JSONException ex) {
                            Log.e(TAG, "Unable to input line: " + jo.get(i).toString(), ex);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Unable to read config file", e);
                }
            }

        } catch (IOException e) {
            Log.e(TAG, "error: ", e);
        } finally {
            FileUtils.close(fis);
        }

        // Diagnostic log of the loaded mappings and of interfaces still unmapped after the load.
        for (NetworkDevice md : managedDevices) {
            Log.d(TAG, "discovered mapping: " + md);
        }
        for(NetInterface ni : listUnmanagedInterfaces()) {
            Log.d(TAG, "unmanaged device: " + NetInterfaceUtils.getMacAddress(ni) + " on interface " + ni.getName());

        }
    }

}
