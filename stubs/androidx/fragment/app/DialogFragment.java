// Stand-in for androidx.fragment.app.DialogFragment (androidx fragment is not served by the
// registries here): the framework's android.app.DialogFragment, which has every member the app calls.
package androidx.fragment.app;

@SuppressWarnings("deprecation")
public class DialogFragment extends android.app.DialogFragment {
}
