package app.detector;

/**
 * The DeviceIds class is a collection of variables that are used to identify
 * devices using known USB IDs.
 */
public class DeviceIds {
    /**
     * These pair with VENDOR_10290 in KnownDeviceDetector.
     */
    public static final int PRODUCT_401 = 401;
    public static final int PRODUCT_6417 = 6417;

    /**
     * Constants named after their value must be renamed if the value changes, since the name is
     * what call sites read.
     */
    public static final int VENDOR_8084 = 8084;
    public static final int PRODUCT_12290 = 12290;
    public static final int VENDOR_6353 = 6353;
    public static final int PRODUCT_20004 = 20004;
    public static final int PRODUCT_20003 = 20003;
    public static final int PRODUCT_20034 = 20034;
    public static final int PRODUCT_2019 = 2019;
    public static final int VENDOR_12697 = 12697;
    public static final int PRODUCT_540 = 540;
    public static final int VENDOR_8860 = 8860;
    /**
     * Used with VENDOR_8860 only by TacLinkDetector.
     */
    public static final int PRODUCT_1 = 1;

    /** Details for a the Trimble GPS device */
    public static final int VENDOR_2462 = 2462;
    public static final int PRODUCT_4 = 4;

    public static final int PRODUCT_1060 = 1060;
    public static final int PRODUCT_40448 = 40448;

    public static final int VENDOR_2965 = 2965;
    public static final int PRODUCT_30506 = 30506;
    public static final int PRODUCT_30507 = 30507;
    public static final int VENDOR_14088 = 14088;
    /**
     * Pairs with VENDOR_14088.
     */
    public static final int PRODUCT_2 = 2;

    /** Details for SADL Vendor and Product ID */
    public static final int SADL_VENDOR_ID = 21076;
    public static final int SADL_PRODUCT_ID = 17;

    public static final int VENDOR_1242 = 1242;
    public static final int PRODUCT_4350 = 4350;
    public static final int PRODUCT_4347 = 4347;

    /** Details for a the SROC radio */
    public static final int VENDOR_1478 = 1478;
    public static final int PRODUCT_36900 = 36900;
    public static final int PRODUCT_61454 = 61454;

    /** Details for a the Trellis radio */
    public static final int TRELLIS_VENDOR_ID = 7410;
    public static final int VENDOR_1317 = 1317;
    public static final int PRODUCT_42146 = 42146;

    /** Details for the THALES radio */
    public static final int THALES_VENDOR_ID = 5612;
    public static final int THALES_148CD_PRODUCT = 57362;
    public static final int THALES_148F_PRODUCT = 57361;

    /** Details for Harris Falcon III Radio */
    public static final int HARRIS_VENDOR_ID = 6565;
    /**
     * FALCON_III_PRODUCT equals PRODUCT_4. Lookups must check vendor and product together, or
     * these devices would be confused.
     */
    public static final int FALCON_IV_PRODUCT = 5;
    public static final int FALCON_III_PRODUCT = 4;

    /** Details for ROVER-E Radio */
    public static final int ROVER_VENDOR_ID = 9764;
    public static final int ROVER_PRODUCT_ID = 4096;

    public static final int VENDOR_7531 = 7531;
    public static final int VENDOR_6065 = 6065;
    public static final int PRODUCT_260 = 260;
    public static final int PRODUCT_264 = 264;

    public static final int VENDOR_1659 = 1659;
    public static final int VENDOR_10290 = 10290;
    public static final int PRODUCT_9985 = 9985;
}
