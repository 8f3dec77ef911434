/*
 * Binds a custom-status row, whose text is the presence's custom message. Selection mode swaps the
 * radio button for a checkbox, the edit button and the divider.
 */
package presence

import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.cisco.im.intune.R
import com.cisco.jabber.utils.ChatSettings
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.ContactUtils
import app.compat.ViewUtils
import app.selection.CheckBoxViewHolder

class PresenceCustomStatusViewHolder(view: View?) : CheckBoxViewHolder(view) {
    private val statusIcon: ImageView
    private val descriptionView: TextView
    private val selectorRadio: RadioButton
    private val editButton: TextView
    private val divider: View

    init {
        this.statusIcon = ViewUtils.requireViewById(this.itemView, R.id.presence_status_tip) as ImageView
        this.descriptionView = ViewUtils.requireViewById(this.itemView, R.id.presence_status_description) as TextView
        this.selectorRadio = ViewUtils.requireViewById(this.itemView, R.id.presence_status_selector) as RadioButton
        this.editButton = ViewUtils.requireViewById(this.itemView, R.id.presence_status_edit) as TextView
        this.divider = ViewUtils.requireViewById(this.itemView, R.id.divider)
    }

    fun bind(item: PresenceItem?, isSelectionMode: Boolean, isSelected: Boolean, clickListener: View.OnClickListener) {
        if (item == null) {
            return
        }
        val presence = item.presence

        val description = presence.customMessage
        this.descriptionView.text = description
        this.statusIcon.setImageResource(ContactUtils.getPresenceIconRes(item.presence.state))
        // checkBox comes from CheckBoxViewHolder, not from this class.
        this.checkBox.visibility = if (isSelectionMode) View.VISIBLE else View.GONE
        this.selectorRadio.visibility = if (isSelectionMode) View.GONE else View.VISIBLE
        // The radio stays visible but cannot be used when chat is disabled.
        this.selectorRadio.isEnabled = !ChatSettings.isChatDisabled(this.itemView.context)
        this.selectorRadio.isChecked = isSelected
        this.editButton.visibility = if (isSelectionMode) View.VISIBLE else View.GONE
        this.divider.visibility = if (isSelectionMode) View.VISIBLE else View.GONE
        // The row is never shown as activated while in selection mode.
        this.itemView.isActivated = if (isSelectionMode) false else isSelected
        // Screen readers hear the state description followed by the custom message.
        this.descriptionView.contentDescription = ContactUtils.getPresenceDescription(this.itemView.context, item.presence) + " " + description
        this.editButton.setOnClickListener(clickListener)
        // Tagging the item lets the shared click listener know which row's edit button was
        // pressed.
        this.editButton.tag = item
    }
}
