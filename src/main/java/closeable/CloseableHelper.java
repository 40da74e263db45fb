/*
 * Runs a block with an AutoCloseable and then closes it, in the manner of try-with-resources. use
 * invokes the block and then calls closeFinally, passing the block's exception if there was one. A
 * null closeable is never closed.
 */
package closeable;

import org.jetbrains.annotations.Nullable;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.InlineMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.PublishedApi;
import kotlin.SinceKotlin;
import kotlin.ExceptionsKt;

import io.CloseableCompat;

import kotlin.internal.InlineOnly;

public final class CloseableHelper {
    @PublishedApi
    @SinceKotlin(
        version = "1.2"
    )
    public static final void closeFinally(@Nullable AutoCloseable closeable, @Nullable Throwable cause) {
      // If a cause is present, an exception thrown by close is added to the cause as suppressed
      // and is not thrown itself; without a cause, a close exception propagates.
      if (closeable != null) {
         if (cause == null) {
            CloseableCompat.close(closeable);
         } else {
            try {
               CloseableCompat.close(closeable);
            } catch (Throwable exception) {
               ExceptionsKt.addSuppressed(cause, exception);
            }
         }
      }

   }

    @SinceKotlin(
        version = "1.2"
    )
    @InlineOnly
    public static final <T extends AutoCloseable, R> R use(T closeable, Function1<? super T, ? extends R> block) {
      Intrinsics.checkNotNullParameter(block, "block");
      R result;
      try {
         result = block.invoke(closeable);
      } catch (Throwable cause) {
         try {
            throw cause;
         } finally {
            InlineMarker.finallyStart(1);
            closeFinally(closeable, cause);
            InlineMarker.finallyEnd(1);
         }
      }

      InlineMarker.finallyStart(1);
      // On the success path an exception from close reaches the caller and the result is not
      // returned.
      closeFinally(closeable, null);
      InlineMarker.finallyEnd(1);
      return result;
   }
}
