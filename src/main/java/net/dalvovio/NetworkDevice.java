/*
 * Models one managed network device and its JSON form. A device is keyed by MAC address and
 * carries its address configuration, the network types it serves as CotType values, its hardware's
 * USB identity, and a live NetworkStatus. Profiles are devices too: copyFrom and the template
 * constructor put one device's settings onto another MAC. toJson and fromJson round-trip the
 * fields, and fromJson turns missing keys back into the field defaults.
 */
package net.dalvovio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import status.NetworkStatus;

/**
 * One network device: the interface it is found on (by MAC), its address configuration, the
 * network functions it serves and the USB identity of the hardware behind it.
 */
public class NetworkDevice {

    /**
     * Each mode's lowercase value is what JSON stores under "config".
     */
    public enum AddressMode {
        DHCP("dhcp"),
        STATIC("static"),
        NONE("none");

        public final String value;

        AddressMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Unknown or missing values give NONE.
         */
        public static AddressMode fromString(String s) {
            for (AddressMode mode : values()) {
                // Either the lowercase value or the constant name matches, ignoring case, so
                // "Static" and "STATIC" both give STATIC. A null argument matches nothing and
                // falls to NONE.
                if (mode.value.equalsIgnoreCase(s) || mode.name().equalsIgnoreCase(s)) {
                    return mode;
                }
            }
            return NONE;
        }

        public static String describeValues() {
            return describe(values());
        }
    }

    /**
     * The key is the string written into the "types" JSON array.
     */
    public enum CotType {
        COT_BOTH("cot_both"),
        ISRV_SIR("isrv_sir"),
        POCKET_DDL("pocket_ddl");

        public final String key;

        CotType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public static String[] serialize(CotType[] types) {
            if (types == null) {
                // A null array serializes as empty, so toJson writes [] instead of leaving the key
                // out.
                return new String[0];
            }
            String[] keys = new String[types.length];
            for (int i = 0; i < types.length; i++) {
                keys[i] = types[i].key;
            }
            return keys;
        }

        /**
         * Unknown keys are left out.
         */
        public static CotType[] fromStrings(String[] keys) {
            List<CotType> types = new ArrayList<>();
            if (keys != null) {
                for (String k : keys) {
                    for (CotType t : values()) {
                        // A key that matches no constant adds nothing, and a repeated key adds its
                        // constant again, so {"x","cot_both","COT_BOTH"} gives two COT_BOTH
                        // entries.
                        if (t.key.equalsIgnoreCase(k) || t.name().equalsIgnoreCase(k)) {
                            types.add(t);
                        }
                    }
                }
            }
            return types.toArray(new CotType[0]);
        }

        public static String describeValues() {
            return describe(values());
        }
    }

    public String macAddress;
    public String name;
    public String interfaceName;
    /**
     * A new device serves COT_BOTH and has no address management until told otherwise.
     */
    public CotType[] networkTypes = new CotType[]{CotType.COT_BOTH};
    public AddressMode addressMode = AddressMode.NONE;
    public String ipAddress;
    public String netmask;
    public String gateway;
    public String dns;
    public boolean defaultRoute;
    /**
     * Neither the template constructor nor copyFrom copies this field, so every copy starts as
     * Unconfigured until its status is checked.
     */
    public NetworkStatus status = NetworkStatus.Unconfigured;
    /**
     * -1 marks an id that is not known; fromJson uses the same default when the key is missing.
     */
    public int vendorId = -1;
    public int productId = -1;
    public String serialNumber;
    public String productName;
    public String deviceKey;
    public String options;
    public int sequence;
    public boolean disabled;
    public static final String IGNORED_NAME = "Ignored";

    public NetworkDevice(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * A copy of the template under another MAC address.
     */
    public NetworkDevice(String macAddress, NetworkDevice template) {
        this(macAddress);
        // copyFrom takes the address settings, and the lines after it add the identity fields that
        // copyFrom leaves out. The MAC comes from the argument, not from the template.
        copyFrom(template);
        name = template.name;
        interfaceName = template.interfaceName;
        vendorId = template.vendorId;
        productId = template.productId;
        serialNumber = template.serialNumber;
        productName = template.productName;
        deviceKey = template.deviceKey;
        options = template.options;
        sequence = template.sequence;
        disabled = template.disabled;
    }

    public NetworkDevice(String macAddress, String name, CotType[] networkTypes, AddressMode addressMode) {
        this(macAddress);
        this.name = name;
        this.networkTypes = networkTypes;
        this.addressMode = addressMode;
    }

    public NetworkDevice(String macAddress, String name, CotType[] networkTypes, AddressMode addressMode,
                         String ipAddress, String netmask, String gateway, boolean defaultRoute) {
        this(macAddress, name, networkTypes, addressMode);
        this.ipAddress = ipAddress;
        this.netmask = netmask;
        this.gateway = gateway;
        this.defaultRoute = defaultRoute;
    }

    /**
     * Takes the settings of a profile; the name and the MAC address stay.
     */
    public void copyFrom(NetworkDevice profile) {
        // The types array is cloned, so changing one device's array later does not show in the
        // other.
        networkTypes = profile.networkTypes == null ? null : profile.networkTypes.clone();
        addressMode = profile.addressMode;
        ipAddress = profile.ipAddress;
        netmask = profile.netmask;
        gateway = profile.gateway;
        dns = profile.dns;
        defaultRoute = profile.defaultRoute;
    }

    public NetInterface getNetInterface() {
        return NetInterfaceUtils.getInterfaceFor(this);
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * A device that the user chose to ignore carries the ignored profile's name.
     */
    public boolean isIgnored() {
        return IGNORED_NAME.equals(name);
    }

    public String getStatusText(boolean disabled) {
        // The parameter, not the field, decides whether "Disabled" is shown.
        return disabled ? "Disabled" : status.label;
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    /**
     * A locally administered MAC address (bit 1 of the first octet set) is a random one.
     */
    public static boolean isRandomMac(String mac) {
        if (mac == null || mac.length() < 2) {
            return false;
        }
        try {
            // Only the first octet is read: "06:..." gives 0x06 & 0x02 = 2, a random MAC, while
            // "00:1B:..." gives 0, a fixed one. A non-hex start gives false.
            return (Integer.parseInt(mac.substring(0, 2), 16) & 0x02) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The file form leaves out the live status, which is only sent to the screen.
     */
    public JSONObject toJson(boolean forFile) {
        JSONObject json = new JSONObject();
        try {
            json.put("mac", macAddress);
            json.put("name", name);
            json.put("interface", interfaceName);
            json.put("types", new JSONArray(CotType.serialize(networkTypes)));
            // org.json's put removes the key for a null value, so null fields are left out of the
            // object, and fromJson reads them back as null or as the default.
            json.put("config", addressMode == null ? null : addressMode.getValue());
            json.put("address", ipAddress);
            json.put("netmask", netmask);
            json.put("gateway", gateway);
            json.put("dns", dns);
            json.put("defaultRoute", defaultRoute);
            json.put("vendorId", vendorId);
            json.put("productId", productId);
            json.put("serial", serialNumber);
            json.put("product", productName);
            json.put("deviceKey", deviceKey);
            json.put("options", options);
            json.put("sequence", sequence);
            json.put("disabled", disabled);
            if (!forFile) {
                json.put("status", status.name());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Returns null for an entry without a MAC address.
     */
    public static NetworkDevice fromJson(JSONObject json) throws JSONException {
        // isNull is also true for a missing key, so an entry whose "mac" is absent or null gives
        // null.
        if (json.isNull("mac")) {
            return null;
        }
        NetworkDevice d = new NetworkDevice(json.getString("mac"));
        d.name = text(json, "name");
        d.interfaceName = text(json, "interface");
        JSONArray types = json.optJSONArray("types");
        // A missing "types" array gives an empty types array, not the COT_BOTH default of a new
        // device.
        String[] keys = new String[types == null ? 0 : types.length()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = types.getString(i);
        }
        d.networkTypes = CotType.fromStrings(keys);
        // optString gives "" for a missing key, which fromString turns into NONE.
        d.addressMode = AddressMode.fromString(json.optString("config"));
        d.ipAddress = text(json, "address");
        d.netmask = text(json, "netmask");
        d.gateway = text(json, "gateway");
        d.dns = text(json, "dns");
        d.defaultRoute = json.optBoolean("defaultRoute");
        d.vendorId = json.optInt("vendorId", -1);
        d.productId = json.optInt("productId", -1);
        d.serialNumber = text(json, "serial");
        d.productName = text(json, "product");
        d.deviceKey = text(json, "deviceKey");
        d.options = text(json, "options");
        d.sequence = json.optInt("sequence");
        d.disabled = json.optBoolean("disabled");
        if (!json.isNull("status")) {
            // A missing status keeps Unconfigured; an unknown name makes valueOf throw
            // IllegalArgumentException.
            d.status = NetworkStatus.valueOf(json.getString("status"));
        }
        return d;
    }

    /** The string under key, or null when it is missing or null. */
    public static String text(JSONObject json, String key) {
        // optString turns a non-string value into its text, so a number under key comes back as a
        // string.
        return json.isNull(key) ? null : json.optString(key);
    }

    public static String describe(Enum<?>[] values) {
        StringBuilder sb = new StringBuilder();
        for (Enum<?> v : values) {
            // Constant names are lowercased and joined by ", ", so AddressMode gives "dhcp,
            // static, none".
            sb.append(sb.length() == 0 ? "" : ", ").append(v.toString().toLowerCase());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return name + " [" + macAddress + "] " + addressMode + " " + ipAddress + " " + status;
    }
}
