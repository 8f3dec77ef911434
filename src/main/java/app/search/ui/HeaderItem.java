package app.search.ui;

import androidx.annotation.StringRes;

/**
 * Describes a header entry for a section within the search.
 * It has a title resource.
 */
public class HeaderItem implements RowItem {

    @StringRes
    private final int titleRes;

    public HeaderItem(@StringRes int titleRes) {
        this.titleRes = titleRes;
    }

    /**
     * Get the title resource in order to display.
     */

    @StringRes
    int getTitleRes() {
        return titleRes;
    }

    @Override
    public int getType() {
        // Fixed type code 1 identifies header rows among RowItem entries.
        return 1;
    }
}
