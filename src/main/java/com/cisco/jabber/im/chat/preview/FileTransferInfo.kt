/*
 * A mutable record of one file transfer's progress; the total size is kept as a String, while the
 * bytes transferred are a Long counter.
 */
package com.cisco.jabber.im.chat.preview

class FileTransferInfo(var enabled: Boolean = false,
                          var fileId: String = "",
                          var filePath: String = "",
                          var fileName: String = "",
                          var fileTotalSize: String = "",
                          var bytesTransferred: Long = 0,
                          var finished: Boolean = false)
