/*
 * Binds a standard presence row that shows the state's icon and its localized description, with a
 * radio button outside selection mode.
 */
package presence

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cisco.im.intune.R
import com.cisco.jabber.utils.ChatSettings
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.ContactUtils
import app.compat.ViewUtils

class PresenceStatusViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val statusIcon: ImageView = ViewUtils.requireViewById(itemView, R.id.presence_status_tip) as ImageView
    private val descriptionView: TextView = ViewUtils.requireViewById(itemView, R.id.presence_status_description) as TextView
    private val selectorRadio: RadioButton = ViewUtils.requireViewById(itemView, R.id.presence_status_selector) as RadioButton
    /**
     * Looked up here, because this holder extends plain RecyclerView.ViewHolder and not
     * CheckBoxViewHolder.
     */
    private val checkBox: CheckBox = ViewUtils.requireViewById(itemView, R.id.check_box) as CheckBox

    fun bind(item: PresenceItem?, isSelectionMode: Boolean, isSelected: Boolean) {
        if (item == null) return
        val description = ContactUtils.getPresenceDescription(this.itemView.context, item.presence)
        this.descriptionView.text = description
        this.statusIcon.setImageResource(ContactUtils.getPresenceIconRes(item.presence.state))
        // In selection mode the checkbox is INVISIBLE, not VISIBLE, so it keeps its space without
        // being shown; the custom row shows its checkbox instead.
        this.checkBox.visibility = if (isSelectionMode) View.INVISIBLE else View.GONE
        this.selectorRadio.visibility = if (isSelectionMode) View.GONE else View.VISIBLE
        // The radio stays visible but is disabled whenever chat is disabled.
        this.selectorRadio.isEnabled = !ChatSettings.isChatDisabled(this.itemView.context)
        this.selectorRadio.isChecked = isSelected
        // Activation mirrors the selection only outside selection mode.
        this.itemView.isActivated = if (isSelectionMode) false else isSelected
    }
}
