package app.search.ui;

import com.cisco.jabber.service.im.search.SearchResultItem;

public final class SearchStateItem implements SearchResultItem {
    @Override
    public SearchResultType getType() {
        // Every instance reports the same state type and carries no other data.
        return SearchResultType.SEARCH_TYPE_STATE;
    }
}
