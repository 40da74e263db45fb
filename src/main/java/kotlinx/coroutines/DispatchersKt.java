package kotlinx.coroutines;

public final class DispatchersKt {
    /**
     * Property name for the IO parallelism.
     */
    public static final @androidx.annotation.NonNull String IO_PARALLELISM_PROPERTY_NAME = "kotlinx.coroutines.io.parallelism";
}
