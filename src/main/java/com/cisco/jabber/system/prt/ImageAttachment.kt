/*
 * Wraps one image Uri as an attachment value.
 */
package com.cisco.jabber.system.prt

import android.net.Uri

class ImageAttachment(val imageUri: Uri)
