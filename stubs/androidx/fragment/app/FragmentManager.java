// Stand-in for androidx.fragment.app.FragmentManager (androidx fragment is not served by the
// registries here). Hands on to the framework's android.app.FragmentManager; only the called members.
package androidx.fragment.app;

@SuppressWarnings("deprecation")
public class FragmentManager {
    private final android.app.FragmentManager delegate;

    public FragmentManager(android.app.FragmentManager delegate) {
        this.delegate = delegate;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(delegate.beginTransaction());
    }

    public int getBackStackEntryCount() {
        return delegate.getBackStackEntryCount();
    }

    public void popBackStack() {
        delegate.popBackStack();
    }
}
