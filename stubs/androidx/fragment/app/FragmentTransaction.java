// Stand-in for androidx.fragment.app.FragmentTransaction (androidx fragment is not served by the
// registries here). Hands on to the framework's android.app.FragmentTransaction; only the called
// members.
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

    public FragmentTransaction add(int containerViewId, android.app.Fragment fragment, String tag) {
        delegate.add(containerViewId, fragment, tag);
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        delegate.addToBackStack(name);
        return this;
    }

    public int commit() {
        return delegate.commit();
    }
}
