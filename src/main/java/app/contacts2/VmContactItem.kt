/*
 * Wraps an optional VMContact as chip data, so the chip's label, validity and identity all come
 * from the contact, with a fallback name when it is absent.
 */
package app.contacts2

import android.graphics.Bitmap
import android.text.TextUtils
import com.cisco.jabber.vvm.VMContact

class VmContactItem(
    private val defaultName: String,
    private val contact: VMContact?,
    private val validIfNoContact: Boolean = false
) : ChipData {

    fun getContactKey(): String? {
        return contact?.id
    }

    fun getContact(): VMContact? {
        return contact
    }

    override fun equals(other: Any?): Boolean {
        // Identity rests only on the contact id, so two items whose contacts are both null, or
        // share an id, are equal; defaultName and validIfNoContact play no part.
        return other is VmContactItem && (other.contact?.id == getContactKey())
    }

    override fun hashCode(): Int {
        // A null key hashes to 0, which keeps this consistent with equals treating null ids as
        // equal.
        return getContactKey().hashCode()
    }

    override fun getText(): String? {
        // The label falls back in order: display name, then id, then defaultName; for example, a
        // contact with an empty display name and id "42" shows "42".
        return when {
            !TextUtils.isEmpty(contact?.displayName) -> contact?.displayName
            !TextUtils.isEmpty(contact?.id) -> contact?.id
            else -> defaultName
        }
    }

    override fun getIcon(): Bitmap? {
        return icon
    }

    private val icon = null

    /**
     * True when there is a contact, or when there is none and validIfNoContact was set.
     */
    override fun isValid(): Boolean {
        return contact != null || validIfNoContact
    }
}
