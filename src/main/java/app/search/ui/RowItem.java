package app.search.ui;

/**
 * Common interface for representation items in the search results.
 */
public interface RowItem {
    /**
     * An integer denoting the type of this item.
     */
    int getType();
}
