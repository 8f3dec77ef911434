package com.cisco.jabber.im.chat.preview

/**
 * Event posted when the user cancels the download of a file
 */
class FileCancelEvent(val fileId: String)
