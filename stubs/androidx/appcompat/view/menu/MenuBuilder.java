// Stand-in for androidx.appcompat.view.menu.MenuBuilder (androidx appcompat is not served by the
// registries here). The framework's own com.android.internal.view.menu.MenuBuilder, plus the androidx
// Callback shape the app implements, adapted onto the framework's callback.
package androidx.appcompat.view.menu;

import android.content.Context;
import android.view.MenuItem;

public class MenuBuilder extends com.android.internal.view.menu.MenuBuilder {

    public interface Callback {
        boolean onMenuItemSelected(MenuBuilder menu, MenuItem item);

        void onMenuModeChange(MenuBuilder menu);
    }

    public MenuBuilder(Context context) {
        super(context);
    }

    public void setCallback(final Callback callback) {
        if (callback == null) {
            super.setCallback(null);
            return;
        }
        super.setCallback(new com.android.internal.view.menu.MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(com.android.internal.view.menu.MenuBuilder menu, MenuItem item) {
                return callback.onMenuItemSelected(asStandIn(menu), item);
            }

            @Override
            public void onMenuModeChange(com.android.internal.view.menu.MenuBuilder menu) {
                callback.onMenuModeChange(asStandIn(menu));
            }
        });
    }

    // Sub-menus are framework builders; report this (their root) for them.
    private MenuBuilder asStandIn(com.android.internal.view.menu.MenuBuilder menu) {
        return menu instanceof MenuBuilder ? (MenuBuilder) menu : this;
    }
}
