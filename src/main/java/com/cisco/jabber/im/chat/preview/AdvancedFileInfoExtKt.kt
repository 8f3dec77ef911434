/*
 * Exposes an AdvancedFileInfo's total byte count as text formatted by ChatUtils.
 */
package com.cisco.jabber.im.chat.preview

import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileInfo
import com.cisco.jabber.utils.ChatUtils

val AdvancedFileInfo.fileSizeDescription: String get() = ChatUtils.formatFileSize(this.totalBytes)
