/*
 * Adapts one file search result to the SearchResultItem contract under the file search type. Each
 * property reads from the wrapped result on every access, so nothing is cached here.
 */
package com.cisco.jabber.service.im.search

import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.jcf.impresenceservicesmodule.FileSearchResult
import com.cisco.jabber.utils.ChatDateFormatter

class FileSearchResultItem(private val file: FileSearchResult) : SearchResultItem {
    override val type: SearchResultItem.SearchResultType
        get() = SearchResultItem.SearchResultType.SEARCH_TYPE_FILE

    val fileName: String
        get() = this.file.getFileName()

    val content: String
        get() = this.file.getContent()

    val contactName: String
        get() = this.file.getContactName()

    val id: String
        get() = this.file.getId()

    val roomId: String
        get() = this.file.getRoomId()

    val roomName: String
        get() = this.file.getRoomName()

    /**
     * Divides the raw timestamp by 1000 before formatting, so 5000 becomes 5.
     */
    val displayTime: String
        get() = ChatDateFormatter.formatDateOrTime(JabberApplication.application, this.file.getUtcTimeStamp() / 1000)
}
