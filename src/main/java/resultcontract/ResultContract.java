package resultcontract;

import android.content.Context;
import android.content.Intent;

import e7.d_2;
import e7.e_2;

import g6.l0_2;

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
   
   @d_2
   public abstract Intent createIntent(@d_2 Context context, I input);
   
   /**
    * The default returns null, so callers must launch the intent. A non-null SyncResult holds a
    * ready value, which may itself be null.
    */
   @e_2
   public SyncResult<O> getSynchronousResult(@d_2 final Context context, final I input) {
      l0_2.p(context, "context");
      return null;
   }
   
   public abstract O parseResult(int resultCode, @e_2 Intent intent);
}
