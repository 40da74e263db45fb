package kotlinx.coroutines;

public final class n1_2 {
    /**
     * Property name for the IO parallelism.
     */
    public static final @androidx.annotation.NonNull String a = "kotlinx.coroutines.io.parallelism";
}
