package closeable;

import nullability.Nullable;

import functional.Function1;

import internal.InlineMarker;
import internal.Intrinsics;

import core.PublishedApi;
import core.SinceKotlin;
import core.ThrowableHelper;

import io.CloseableCompat;

import inlining.InlineOnly;

public final class CloseableHelper {
    @PublishedApi
    @SinceKotlin(
        version = "1.2"
    )
    public static final void closeFinally(@Nullable AutoCloseable $receiver, @Nullable Throwable cause) {
      if ($receiver != null) {
         if (cause == null) {
            CloseableCompat.close($receiver);
         } else {
            try {
               CloseableCompat.close($receiver);
            } catch (Throwable exception) {
               ThrowableHelper.addSuppressed(cause, exception);
            }
         }
      }

   }

    @SinceKotlin(
        version = "1.2"
    )
    @InlineOnly
    public static final <T extends AutoCloseable, R> R use(T $receiver, Function1<? super T, ? extends R> block) {
      Intrinsics.checkNotNullParameter(block, "block");
      R result;
      try {
         result = block.invoke($receiver);
      } catch (Throwable cause) {
         try {
            throw cause;
         } finally {
            InlineMarker.finallyStart(1);
            closeFinally($receiver, cause);
            InlineMarker.finallyEnd(1);
         }
      }

      InlineMarker.finallyStart(1);
      closeFinally($receiver, (Throwable)null);
      InlineMarker.finallyEnd(1);
      return result;
   }
}
