/*
 * Pairs an instant-message conversation with the advanced file info that a preview download acts
 * on.
 */
package com.cisco.jabber.im.chat.preview

import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileInfo
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversation

data class DownloadHelper(val imConversation: InstantMessageConversation, val advancedFileInfo: AdvancedFileInfo)
