/*
 * Holds the expanded flag and an expanded-component id hint for a view that implements Expandable,
 * and saves and restores both through a Bundle. When the state is restored as expanded or changes
 * through setExpandedIfChanged, it tells a CoordinatorLayout parent so that views depending on
 * this one are updated.
 */
package ui.expandable;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import androidx.annotation.IdRes;
import org.jetbrains.annotations.NotNull;

public final class ExpandableHelper {

    @IdRes
    public int expandedComponentIdHint;
    public boolean expanded;
    @NotNull
    public final View view;

    // hands the view to a CoordinatorLayout parent so it can react to the new state
    public final void updateParentLayout() {
        ViewParent parent = this.view.getParent();
        if (parent instanceof CoordinatorLayout) {
            ((CoordinatorLayout) parent).dispatchDependentViewsChanged(this.view);
        }

    }

    @IdRes
    public int getExpandedComponentIdHint() {
        return this.expandedComponentIdHint;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void restoreState(@NotNull Bundle bundle) {
        // Missing keys fall back to false and 0, and the parent is notified only when the restored
        // state is expanded.
        this.expanded = bundle.getBoolean("expanded", false);
        this.expandedComponentIdHint = bundle.getInt("expandedComponentIdHint", 0);
        if (this.expanded) {
            this.updateParentLayout();
        }

    }

    @NotNull
    public Bundle saveState() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("expanded", this.expanded);
        bundle.putInt("expandedComponentIdHint", this.expandedComponentIdHint);
        return bundle;
    }

    public boolean setExpandedIfChanged(boolean expanded) {
        // Returns whether the value changed, and notifies the parent only then; for example, false
        // then true returns true and notifies, while a second true returns false.
        boolean changed = expanded != this.expanded;
        if (changed) {
            this.expanded = expanded;
            this.updateParentLayout();
        }

        return changed;
    }

    public void setExpandedComponentIdHint(@IdRes int expandedComponentIdHint) {
        this.expandedComponentIdHint = expandedComponentIdHint;
    }

    public ExpandableHelper(Expandable expandable) {
        // The Expandable must itself be a View, otherwise this cast throws ClassCastException.
        this.view = (View) expandable;
    }

}
