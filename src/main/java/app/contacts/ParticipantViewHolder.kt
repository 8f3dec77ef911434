/*
 * Binds one lobby participant row: avatar, display name and an Admit button. bind stores the
 * participant first, then calls bindAvatar, which reads that stored value, and bindName. An Admit
 * tap logs the click, passes the stored participant to the click callback and sends a telemetry
 * event.
 */
package app.contacts

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.compat.ViewUtils
import app.ui.RecyclerItemCallback
import com.cisco.im.intune.R
import com.cisco.jabber.contact.AvatarLoader
import com.cisco.jabber.telephony.call.participants.ParticipantData
import com.cisco.jabber.utils.Logger
import telemetry.TelemetryReporter

class ParticipantViewHolder(clickListener: RecyclerItemCallback<TitledItem?>, itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Null until the first bind. In that state the avatar is cleared and Admit passes null.
     */
    private var participant: ParticipantData? = null
    private val avatarView: ImageView
    private val nameView: TextView
    private val admitButton: View
    fun bind(participantData: ParticipantData) {
        participant = participantData
        bindAvatar()
        bindName(participantData)
    }

    /**
     * This reads the stored participant rather than taking a parameter, so it shows the avatar
     * from the last bind. Before any bind it only clears the image.
     */
    fun bindAvatar() {
        // If there is no participant or no contact, avatarView is cleared and this returns.
        val contact = (if (participant == null) null else participant!!.contact)
                ?: run { avatarView.setImageDrawable(null); return }
        AvatarLoader.loadContactAvatar(avatarView, contact)
    }

    /**
     * This takes its data directly, so it can set the name without changing the stored
     * participant.
     */
    fun bindName(data: ParticipantData) {
        nameView.text = data.displayName
    }

    private fun onAdmitClicked(clickListener: RecyclerItemCallback<TitledItem?>, view: View) {
        if (view.id == R.id.button_admit) {
            Logger.log(Logger.LoggerModule.JABBER, this, "onClick", "Admit clicked")
            // Passes the participant from the latest bind, so a recycled row reports whoever it
            // currently shows.
            clickListener.onItemAction(null, this, participant)
            TelemetryReporter.sendEvent("cms_admit_one_participant")
        }
    }

    /**
     * The views are looked up once per holder, and the click listener reads the participant at tap
     * time.
     */
    init {
        avatarView = ViewUtils.requireViewByIdOrThrow(itemView, R.id.contact_avatar) as ImageView
        nameView = ViewUtils.requireViewByIdOrThrow(itemView, R.id.contact_display_name) as TextView
        admitButton = ViewUtils.requireViewByIdOrThrow(itemView, R.id.button_admit)
        admitButton.setOnClickListener(View.OnClickListener { view: View -> onAdmitClicked(clickListener, view) })
    }
}
