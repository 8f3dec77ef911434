/*
 * Event carrying an authentication flag, a file id and an optional image.
 */
package com.cisco.jabber.service.ecm

import com.cisco.jabber.jcf.contactservicemodule.Image

class EcmFileSelectedEvent(val authenticated: Boolean, val ecmFileId: String, val image: Image?)
