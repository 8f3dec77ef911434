/*
 * Each row reports one of four kinds through type, which the result list can switch on to choose a
 * row layout.
 */
package com.cisco.jabber.service.im.search

/**
 * One row of a message, file or room search; the state type marks the progress row that the
 * result list shows while a page is loading.
 */
interface SearchResultItem {
    val type: SearchResultType

    enum class SearchResultType {
        SEARCH_TYPE_MESSAGE,
        SEARCH_TYPE_FILE,
        SEARCH_TYPE_ROOM,
        SEARCH_TYPE_STATE
    }
}
