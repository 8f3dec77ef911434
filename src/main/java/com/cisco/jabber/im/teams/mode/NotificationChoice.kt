package com.cisco.jabber.im.teams.mode

import androidx.annotation.StringRes
import com.cisco.jabber.jcf.impresenceservicesmodule.NotificationOption

/**
 * Pairs a string resource title with the notification option it selects.
 */
class NotificationChoice(@StringRes val titleRes: Int, val notification: NotificationOption)
