/*
 * Names one preview page and the FilePreviewer that fetches it, as used by PreviewDataFetcher.
 */
package com.cisco.jabber.im.chat.preview

import com.cisco.jabber.jcf.impresenceservicesmodule.FilePreviewer

data class PreviewModel(val id: String, val pageIdx: Long, val filePreviewer: FilePreviewer)
