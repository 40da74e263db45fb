// Stand-in for androidx.appcompat.app.AppCompatActivity (androidx appcompat is not served by the
// registries here). Only what the app calls: a plain framework Activity with getSupportFragmentManager().
package androidx.appcompat.app;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

public class AppCompatActivity extends Activity {
    /** The framework's fragment manager of this activity, in the androidx shape the app calls. */
    @SuppressWarnings("deprecation")
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
