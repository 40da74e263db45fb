package resultcontract;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.internal.Intrinsics;

public abstract class ResultContract<I, O> {
   public static final class SyncResult<T> {
      public final T value;
   
      public SyncResult(final T value) {
         super();
         this.value = value;
      }
   
      public final T getValue() {
         return this.value;
      }
   }
   
   @NonNull
   public abstract Intent createIntent(@NonNull Context context, I input);
   
   /**
    * The default returns null, so callers must launch the intent. A non-null SyncResult holds a
    * ready value, which may itself be null.
    */
   @Nullable
   public SyncResult<O> getSynchronousResult(@NonNull final Context context, final I input) {
      Intrinsics.checkNotNullParameter(context, "context");
      return null;
   }
   
   public abstract O parseResult(int resultCode, @Nullable Intent intent);
}
