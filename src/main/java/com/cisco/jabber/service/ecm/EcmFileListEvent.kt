/*
 * Event pairing a success flag with a vector of file info.
 */
package com.cisco.jabber.service.ecm

import com.cisco.jabber.jcf.impresenceservicesmodule.EcmFileInfoVector

class EcmFileListEvent(val success: Boolean, val ecmFileInfoVector: EcmFileInfoVector)
