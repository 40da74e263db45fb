package net.dalvovio;

import android.os.SystemClock;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetInterfaceUtils {

    // Tag for logging.
    public static final String TAG = "NetworkInterfaceUtils";
    /**
     * This is measured on the SystemClock.elapsedRealtime scale. The initial lastRefreshTime of -1
     * makes the first lookup count as stale.
     */
    public static final long CACHE_TIMEOUT_MS = 5000;

    // caching here to avoid creating a vast number of interfaces / byte arrays all over the place for MAC operations.
    // Maps a mac address to the interface
    public static final Map<String, NetInterface> cacheByMac = new HashMap<String, NetInterface>();

    // Last refresh of interfaces.
    public static long lastRefreshTime = -1;

    // Cache of formatted MAC strings keyed by the raw bytes.
    public static final Map<ByteBuffer, String> macStrings = new HashMap<ByteBuffer, String>();

    // Cached RNG.
    public static final SecureRandom random = new SecureRandom();

    /**
     * Generates a string representation for the MAC address.
     */
    public static String formatMac(byte[] address){
        // Anything other than exactly six bytes yields the empty string.
        if(address == null || address.length != 6){
            return "";
        }

        // Requires a wrap around to comply with the key object - byte array is not suitable.
        ByteBuffer buffer = ByteBuffer.wrap(address);
        // ByteBuffer compares by content, so equal bytes held in different arrays share one cache
        // entry.
        String fnd = macStrings.get(buffer);
        if(fnd == null){
            // %02X prints a byte as unsigned upper-case hex. For example, {2, 0, 0, 0, 0, (byte)
            // 0xAB} gives "02:00:00:00:00:AB".
            fnd = String.format("%02X:%02X:%02X:%02X:%02X:%02X", address[0], address[1], address[2], address[3], address[4], address[5]);
            macStrings.put(buffer, fnd);
            return fnd;
        } else {
            return fnd;
        }
    }

    /**
     * Returns string representation of IPv4 address
     */
    public static String getIpv4Address(NetInterface networkInterface){
        try {
            // A null or down interface gives null. Loopback addresses are skipped, and the first
            // IPv4 address found wins.
            if (networkInterface == null || !networkInterface.isUp()) {
                return null;
            }

            for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                InetAddress inetAddress = enumIpAddr.nextElement();
                if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                    return inetAddress.getHostAddress();
                }
            }
            return null;

        } catch(SocketException ex){
            return null;
        }
    }

    /***
     * Returns IPv4 address for a given MAC address
     */
    public static String getIpv4ByMac(String macAddress){
        if(macAddress == null)
            return null;

        NetInterface networkInterface = getInterfaceByMac(macAddress);
        if(networkInterface == null)
            return null;

        Enumeration<InetAddress> addressList = networkInterface.getInetAddresses();
        if(addressList == null)
            return null;

        List<InetAddress> addressArrayList = Collections.list(addressList);
        for(InetAddress addr : addressArrayList){
            // Unlike getIpv4Address, this neither checks that the interface is up nor skips
            // loopback addresses.
            if(addr instanceof Inet4Address){
                return addr.getHostAddress();
            }
        }

        return null;
    }

    /**
     * Returns NetInterface network interface.
     */
    public static NetInterface getInterfaceByMac(String id) {
        // This always forces a refresh, so a cached entry never short-circuits the call.
        return findInterface(id, true);
    }

    public static NetInterface findInterface(String id, boolean forceRefresh) {
        try {
            if (id == null) {
                Log.e(TAG, "error getting an interface given a null mac address", new Exception());
                return null;
            }

            // The entry for id is evicted when a refresh is forced, or when more than
            // CACHE_TIMEOUT_MS have passed since the last rescan.
            if(forceRefresh || lastRefreshTime + CACHE_TIMEOUT_MS < SystemClock.elapsedRealtime()) {
                // remove old MAC address in cache
                cacheByMac.remove(id);
            }

            // Falls back to the cached entry when the refresh finds no match.
            NetInterface candidate;
            {
                // try cache
                NetInterface networkInterface = cacheByMac.get(id);
                candidate = networkInterface;
                // A cache hit is used only when no refresh is forced and its current MAC still
                // equals id, ignoring case.
                if (networkInterface != null && !forceRefresh) {
                    String mac = getMacAddress(networkInterface);
                    if(mac != null && mac.equalsIgnoreCase(id)) {
                        return networkInterface;
                    }
                }
            }

            {
                // update the cache since it's out of date
                lastRefreshTime = SystemClock.elapsedRealtime();
                // The full rescan re-inserts an entry for every interface found, and if several
                // match, the last match wins. If nothing matches, candidate still holds the cached
                // value read above, which is null whenever that entry was evicted.
                for (NetInterface networkInterface : NetInterface.getAll()) {
                    if(networkInterface == null) {
                        continue;
                    }
                    String interfaceMac;

                    // wlan0 and rmnet_data interfaces use fixed placeholder MAC addresses
                    if (networkInterface.getName().equals("wlan0")) {
                        interfaceMac = NetInterfaceUtils.formatMac(NetInterface.WLAN0_MAC); // Convert a byte array to ":" separated hex string
                    } else if (networkInterface.getName().startsWith("rmnet_data")) {
                        interfaceMac = NetInterfaceUtils.formatMac(NetInterface.CELL0_MAC);
                    } else {
                        interfaceMac = NetInterfaceUtils.getMacAddress(networkInterface); // Convert a byte array to ":" separated hex string
                    }

                    // The keys are the upper-case strings from formatMac.
                    cacheByMac.put(interfaceMac, networkInterface);

                    if(interfaceMac != null && interfaceMac.equalsIgnoreCase(id)) {
                        candidate = networkInterface;
                    }
                }

                return candidate;
            }
        } catch (SocketException e) {
            Log.e(TAG, "error discovering interface given by macaddress: " + id);
            return null;
        }
    }

    /**
     * Returns the interface for the device's MAC address.
     */
    public static NetInterface getInterfaceFor(NetworkDevice device) {
        if (device == null) { return null; }
        return getInterfaceByMac(device.macAddress);
    }

    /**
     * Returns the MAC address as a ":" separated hex string, or null on error.
     */
    public static String getMacAddress(NetInterface networkInterface) {
        try {
            byte[] address = networkInterface.getHardwareAddress();
            if (address != null) {
                return formatMac(address);
            } else {
                // No hardware address: derive one from the last six characters of the name.
                String interfaceName = "000000" + networkInterface.getName();

                return formatMac(interfaceName.substring(interfaceName.length() - 6).getBytes()).toUpperCase();
            }
        } catch (SocketException e) {
            Log.e(TAG, "error occurred obtaining the hardware address for: " + networkInterface);
            return null;
        }
    }


    /**
     * Generates a mac address as a byte array.
     */
    public static byte[] generateRandomMac(){
        byte[] macBuffer = new byte[6];
        // All 48 bits are random, then the first octet is made unicast and locally administered.
        random.nextBytes(macBuffer);
        macBuffer[0] = (byte) ((macBuffer[0] & 0xFC) | 0x02);
        return macBuffer;
    }

    /**
     * Generates a MAC address string.
     */
    public static String randomMacString(){
        return NetInterfaceUtils.formatMac(generateRandomMac());
    }

    /***
     * Parses a MAC address.
     */
    public static byte[] parseMac(final String mac) {
        try {
            String tmpMac = mac;
            // The trailing newline makes the length a multiple of three. For example,
            // "AA:BB:CC:DD:EE:FF" (17 characters) plus "\n" gives 18, which yields 6 bytes.
            // Separator characters are not checked. A null input throws inside the try and returns
            // null.
            if(!mac.endsWith("\n")){
                tmpMac += "\n";
            }

            byte[] macAddress = new byte[tmpMac.length() / 3];
            for(int i = 0; i < macAddress.length; i++){
                macAddress[i] = (byte) Integer.parseInt(tmpMac.substring(i * 3, i * 3 + 2), 16);
            }

            // If the whole MAC address is zero, it is considered invalid.
            boolean isEmpty = true;
            for(int i = 0; i < macAddress.length; i++){
                if(macAddress[i] != 0){
                    isEmpty = false;
                    break;
                }
            }

            if(!isEmpty){
                return macAddress;
            } else {
                return null;
            }
        } catch(Exception e){
            return null;
        }
    }

    /**
     * Parses an IP address.
     */
    public final int[] parseOctets(String address){
        // At least four dot-separated parts are required; fewer throws. Extra parts are ignored,
        // and values are not range-checked.
        int[] octets = new int[4];
        String splits[] = address.split("\\.");
        for (int i = 0; i < 4; ++i) {
            octets[i] = Integer.parseInt(splits[i]);
        }
        return octets;
    }
}
