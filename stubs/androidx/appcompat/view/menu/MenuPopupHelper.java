// Stand-in for androidx.appcompat.view.menu.MenuPopupHelper (androidx appcompat is not served by the
// registries here). Hands on to the framework's own com.android.internal.view.menu.MenuPopupHelper;
// only the called members.
package androidx.appcompat.view.menu;

import android.content.Context;
import android.view.View;

public class MenuPopupHelper {
    private final com.android.internal.view.menu.MenuPopupHelper delegate;

    public MenuPopupHelper(Context context, MenuBuilder menu, View anchorView) {
        delegate = new com.android.internal.view.menu.MenuPopupHelper(context, menu, anchorView);
    }

    public void setForceShowIcon(boolean forceShowIcon) {
        delegate.setForceShowIcon(forceShowIcon);
    }

    public void show() {
        delegate.show();
    }
}
