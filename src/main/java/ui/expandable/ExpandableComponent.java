package ui.expandable;

import androidx.annotation.IdRes;

/**
 * A component that can be expanded or collapsed and carries a hint with the id of its expanded component.
 */
public interface ExpandableComponent extends Expandable {
    @IdRes
    int getExpandedComponentIdHint();

    void setExpandedComponentIdHint(@IdRes int id);
}
