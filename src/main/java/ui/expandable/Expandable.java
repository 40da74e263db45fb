package ui.expandable;

/**
 * An expandable behavior for view components.
 */
public interface Expandable {
    boolean isExpanded();
    boolean setExpanded(boolean expanded);
}
