package status;

/**
 * The live state of a network device. Only Unconfigured, Inactive and Error rank above Active, in
 * that order; the others never raise the monitor's overall state.
 */
public enum NetworkStatus {
    Active("Active", 0),
    Unconfigured("Unconfigured", 1),
    Inactive("Inactive", 2),
    Error("Error", 3),
    Ignored("Ignored", -1),
    NotPresent("Not present", -1),
    Unmanaged("Unmanaged", -1);

    public final String label;
    public final int severity;

    NetworkStatus(String label, int severity) {
        this.label = label;
        this.severity = severity;
    }
}
