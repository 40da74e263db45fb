// Stand-in for androidx.fragment.app.FragmentTransaction (androidx fragment is not served by the
// registries here). Hands on to the framework's android.app.FragmentTransaction; only the called
// members, under the shrunk names the app uses (c = add, k = addToBackStack, m = commit).
package androidx.fragment.app;

@SuppressWarnings("deprecation")
public class FragmentTransaction {
    public static final int TRANSIT_FRAGMENT_OPEN = android.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN;

    private final android.app.FragmentTransaction delegate;

    public FragmentTransaction(android.app.FragmentTransaction delegate) {
        this.delegate = delegate;
    }

    public FragmentTransaction setTransition(int transit) {
        delegate.setTransition(transit);
        return this;
    }

    /** add(containerViewId, fragment, tag). */
    public FragmentTransaction c(int containerViewId, android.app.Fragment fragment, String tag) {
        delegate.add(containerViewId, fragment, tag);
        return this;
    }

    /** addToBackStack(name). */
    public FragmentTransaction k(String name) {
        delegate.addToBackStack(name);
        return this;
    }

    /** commit(). */
    public int m() {
        return delegate.commit();
    }
}
