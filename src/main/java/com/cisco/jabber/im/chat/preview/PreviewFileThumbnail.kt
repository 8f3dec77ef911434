/*
 * Holds a preview thumbnail's remote and local URIs, pixel size and optional image.
 */
package com.cisco.jabber.im.chat.preview

import com.cisco.jabber.jcf.contactservicemodule.Image

data class PreviewFileThumbnail(val remoteUri: String, val localUri: String, val width: Int, val height: Int, val image: Image?)
