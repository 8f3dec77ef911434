/*
 * Each call delivers one page of results for the given search type, with flags that mark further
 * pages and preview results.
 */
package search;

import com.cisco.jabber.jcf.impresenceservicesmodule.SearchType;
import com.cisco.jabber.service.im.search.SearchResultItem;

import java.util.List;

/**
 * Hears the pages of a message, file or room search that InstantMessageManager started.
 */
public interface SearchResultListener {
    void onSearchResults(SearchType type, List<? extends SearchResultItem> results, boolean hasMore, boolean isPreview);
}
