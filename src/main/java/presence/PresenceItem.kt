/*
 * Holds a Presence, an optional private label and a custom-status flag.
 */
package presence

import com.cisco.jabber.jcf.impresenceservicesmodule.Presence

class PresenceItem(val presence: Presence, private val label: String?, val isCustom: Boolean)
