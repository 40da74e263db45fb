/*
 * Turns the platform's network interfaces into NetInterface wrappers that can carry their own name
 * and hardware address, which take priority over what the platform reports. byNames walks the
 * system interface list once for each requested name. wlan0 and rmnet_data names get fixed byte
 * arrays as their address. Other names keep the platform address unless it is null or equals
 * ZERO_MAC; in that case the static resolver, if setResolver was called first, supplies text that
 * NetInterfaceUtils.parseMac turns into bytes. getAll runs the INTERFACE_NAMES list through
 * byNames and drops empty slots.
 */
package net.dalvovio;

import android.text.TextUtils;

import androidx.annotation.Nullable;
import app.usb.UsbDeviceScanner;
import app.usb.DeviceEntry;
import app.service.CommandService;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/***
 * This class is a wrapper around the NetworkInterface class so that we can add a set of functionalities
 * into it.
 */
public class NetInterface {
    public static final String WIFI_NAME = "wifi";
    public static final String CELLULAR_NAME = "cellular";

    // Start with the wlan0 interface name
    public static final ArrayList<String> INTERFACE_NAMES = new ArrayList<String>();
    /**
     * INTERFACE_NAMES ends up with 1 + 4 * 25 = 101 entries, and getAll checks every one of them
     * against every system interface.
     */
    public static final int MAX_INDEX = 25;

    // Inserting possible interface names.
    static {
        // wlan0 comes first, then each index adds eth, usb, rndis and rmnet_data in that order, so
        // entries 1 to 4 are eth0, usb0, rndis0 and rmnet_data0.
        INTERFACE_NAMES.add("wlan0");
        for(int i = 0; i < MAX_INDEX; i++){
            // Adding the ethernet interface names:
            INTERFACE_NAMES.add("eth" + i);

            // Adding usb tethering interface names:
            INTERFACE_NAMES.add("usb" + i);
            INTERFACE_NAMES.add("rndis" + i);

            // Data-only interface
            INTERFACE_NAMES.add("rmnet_data" + i);
        }
    }
     // The zero MAC address
    public final static byte[] ZERO_MAC = new byte[] {2, 0, 0, 0, 0, 0};

    /**
     * Shared by every lookup and null until setResolver is called; while it is null, an interface
     * with a null or ZERO_MAC address keeps hardwareAddress null, and getHardwareAddress then
     * falls back to the platform value.
     */
    public static CommandService resolver;
    public final static byte[] WLAN0_MAC = new byte[] {2, 119, 108, 97, 110, 48};

    public final static byte[] CELL0_MAC = new byte[] {2, 67, 101, 108, 108, 48};

    public static final String NAME_TYPE = "NetworkInterface";
    public NetworkInterface networkInterface = null;
    public final NetInterface next = null;

    /**
     * The hardware address for this interface.
     */
    public byte[] hardwareAddress = null;
    public String name = null;

    /**
     * A name with no match gives null rather than an exception, because byNames leaves that slot
     * empty.
     */
    public static NetInterface byName(final String interfaceName) throws SocketException {
        if (interfaceName == null) {
            throw new NullPointerException("interfaceName == null");
        }
        NetInterface[] interfaces = NetInterface.byNames(new String[]{interfaceName});
        return interfaces[0];
    }

    public static NetInterface[] byNames(final String[] ifaceNames) throws SocketException {
        if (ifaceNames == null) {
            throw new NullPointerException("ifaceNames == null");
        }
        // The result array is as long as the input and lines up with it by index; if the
        // enumeration is null, only the USB pass below can fill slots.
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        NetInterface[] target = new NetInterface[ifaceNames.length];
        if(interfaces != null) {

            // Copying the enumeration into a list lets it be walked again for each requested name,
            // since an Enumeration can only be read once.
            List<NetworkInterface> interfaceList = Collections.list(interfaces);
            for (int i = 0; i < ifaceNames.length; i++) {
                if (ifaceNames[i] == null) {
                    continue;
                }

                for (NetworkInterface networkInterface : interfaceList) {
                    String target_name = networkInterface.getName();

                    // Every branch needs an exact name match, and the rmnet_data and wlan0
                    // branches are tested first so they win over the generic one; only those two
                    // set the name field, so generic entries report the platform name through
                    // getName.
                    if (ifaceNames[i].startsWith("rmnet_data") && target_name.equals(ifaceNames[i])) {
                        // Adding the network interface.
                        NetInterface ni = new NetInterface();
                        ni.networkInterface = networkInterface;
                        ni.name = ifaceNames[i];
                        ni.hardwareAddress = CELL0_MAC;
                        target[i] = ni;
                        break;
                    } else if (ifaceNames[i].equalsIgnoreCase("wlan0") && target_name.equals(ifaceNames[i])) {
                        // Adding the network interface.
                        NetInterface ni = new NetInterface();
                        ni.networkInterface = networkInterface;
                        ni.name = ifaceNames[i];
                        ni.hardwareAddress = WLAN0_MAC;
                        target[i] = ni;
                        break;

                    } else if (target_name.equals(ifaceNames[i])) {
                        NetInterface ni = new NetInterface();

                        // Adding the network interface.
                        ni.networkInterface = networkInterface;

                        // Reading the hardware address
                        byte[] hd = networkInterface.getHardwareAddress();
                        // If the resolver throws or parseMac returns null, hardwareAddress stays
                        // null and the entry is still stored.
                        if (hd == null || Arrays.equals(ZERO_MAC, hd)) {
                            if (resolver != null) {
                                try {
                                    String v = resolver.readOutput(networkInterface.getName());
                                    ni.hardwareAddress = NetInterfaceUtils.parseMac(v);
                                } catch (Exception e) {
                                    // do nothing
                                }
                            }
                        }
                        target[i] = ni;
                        break;
                    }
                }
            }
        }

        // Adding missing interfaces from parsed mac.
        for(int i = 0; i < target.length; i++){
            // Slots still empty are filled from UsbDeviceScanner, matching names
            // case-insensitively. If several entries match, the last one wins. getByName may yield
            // no live interface, in which case only the name and the registry MAC are set.
            if(target[i] == null){
                // Getting the interface by name.
                for(DeviceEntry pm : UsbDeviceScanner.scanDevices().values()){
                    if(ifaceNames[i].equalsIgnoreCase(pm.getNetworkInterfaceName())){
                        NetInterface ni = new NetInterface();
                        ni.hardwareAddress = NetInterfaceUtils.parseMac(pm.getMacAddress());
                        // NetworkInterface.getByName throws SocketException on an I/O error, and
                        // that exception leaves byNames.
                        ni.networkInterface = NetworkInterface.getByName(ifaceNames[i]);
                        ni.name = pm.getNetworkInterfaceName();
                        target[i] = ni;
                    }
                }
            }
        }

        return target;
    }

    public static InetAddress toInetAddress(String host) throws UnknownHostException {
        // An empty host returns the loopback address.
        if(TextUtils.isEmpty(host)){
            return InetAddress.getLoopbackAddress();
        }

        String[] split = host.split("\\.");
        if(split.length != 4){
            throw new UnknownHostException();
        }

        byte[] data = new byte[4];
        try {
            for(int i = 0; i < split.length; i++){
                int ip = Integer.parseInt(split[i]);
                if(ip < 0 || ip > 255) throw new UnknownHostException();
                // The cast wraps values above 127 to negative bytes, e.g. 200 becomes -56, which
                // getByAddress reads back as 200.
                data[i] = (byte) ip;
            }
        } catch (Exception e){
            // A NumberFormatException from a non-numeric part, as well as the range error above,
            // surfaces here as a plain UnknownHostException.
            throw new UnknownHostException();
        }

        return InetAddress.getByAddress(data);
    }

    public String getDisplayName() {
        if(name != null) return name;
        if(networkInterface != null) return networkInterface.getDisplayName();
        return null;
    }

    /***
     * Emulating the Network Interface behavior.
     */
    public byte[] getHardwareAddress() throws SocketException {
        // The stored array is returned as it is, so for wlan0 and rmnet_data entries callers
        // receive the static WLAN0_MAC or CELL0_MAC array.
        if(hardwareAddress != null) return hardwareAddress;
        if(networkInterface != null) return networkInterface.getHardwareAddress();
        return null;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof NetInterface){
            NetInterface other = (NetInterface) obj;
            // Arrays.equals treats two null addresses as equal, so two wrappers with the same
            // non-null name and no address match; anything else falls back to Object identity.
            if (Arrays.equals(other.hardwareAddress, hardwareAddress) && other.name != null && other.name.equals(name)) {
                return true;
            }
        }
        return super.equals(obj);
    }

    public Enumeration<InetAddress> getInetAddresses() {
        // Returns null when no platform interface is wrapped, e.g. a USB entry that getByName did
        // not find, so callers must check for null before enumerating.
        if(networkInterface != null) return networkInterface.getInetAddresses();
        return null;
    }

    public String getName() {
        if(name != null) return name;
        if(networkInterface != null) return networkInterface.getName();
        return null;
    }

    public static List<NetInterface> getAll() throws SocketException {
        List<NetInterface> interfaceList = new ArrayList<>();
        // byNames returns one slot per name in INTERFACE_NAMES, with null for each name that was
        // not found, and those nulls are skipped below.
        List<NetInterface> nis = Arrays.asList(byNames(INTERFACE_NAMES.toArray(new String[0])));
        for(NetInterface ni : nis){
            // We have a network interface
            if(ni != null) {
                interfaceList.add(ni);
            }
        }
        return interfaceList;
    }

    public NetworkInterface getNetworkInterface() {
        return networkInterface;
    }

    public boolean isLoopback() throws SocketException {
        // With no wrapped platform interface this reports false instead of throwing.
        if(networkInterface != null ) return networkInterface.isLoopback();
        return false;
    }

    /**
     * Returns true if this network interface is up.
     */
    public boolean isUp() throws SocketException {
        // A wrapper built only from a USB scan entry with no live interface always counts as down.
        if(networkInterface != null ) return networkInterface.isUp();
        return false;
    }

    public static void setResolver(CommandService resolver) {
        NetInterface.resolver = resolver;
    }
}
