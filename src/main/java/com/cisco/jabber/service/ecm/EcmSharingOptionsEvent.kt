/*
 * Carries a sharing-options result and its success flag to EventBus subscribers.
 */
package com.cisco.jabber.service.ecm

import com.cisco.jabber.jcf.impresenceservicesmodule.EcmSharingOptions

class EcmSharingOptionsEvent(val isSuccess: Boolean, val sharingOptions: EcmSharingOptions)
