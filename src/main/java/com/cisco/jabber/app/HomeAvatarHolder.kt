/*
 * Keeps the home screen's self avatar, its presence and out-of-office badges, its
 * connection-status indicators and its accessibility description in step with the signed-in user's
 * contact and connection state. Construction looks up the views and registers with the activity
 * lifecycle, the self-contact delegate and the presence delegate. It then starts a
 * PresenceWatchList on the current self contact and draws the avatar once. Contact, user, presence
 * and lifecycle callbacks all lead into refreshAvatar, updateAvatarImage and
 * updateContentDescription, which read the shared contact field. unregisterListeners detaches the
 * holder from both delegates and clears the watch list.
 */
package com.cisco.jabber.app

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.compat.AccessibilityUtils
import app.presence2.ContactPresenceListener
import app.presence2.PresenceWatchList
import app.presence3.EmptyPresenceServiceObserver
import com.cisco.im.intune.R
import com.cisco.jabber.fte.FteSelfManagementOverlay
import com.cisco.jabber.jcf.contactservicemodule.Contact
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.contact.delegate.SelfContactDelegate
import com.cisco.jabber.system.widgets.AvatarLayout
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.ContactUtils
import com.cisco.jabber.utils.Logger

/**
 * Home avatar UI related domain handling.
 */
class HomeAvatarHolder(activity: FragmentActivity) : SelfContactDelegate.SelfContactListener,
    ContactPresenceListener {

    /**
     * Presence-service observer whose single override reacts to a change of the current presence
     * option by logging it and redrawing the badges and accessibility text through
     * onSelfPresenceChanged; the other callbacks keep the EmptyPresenceServiceObserver behaviour.
     */
    private val presenceListener = object : EmptyPresenceServiceObserver() {

        override fun OnCurrentPresenceOptionChanged() {
            super.OnCurrentPresenceOptionChanged()
            Logger.info(
                Logger.LoggerModule.JABBER, this,
                "OnCurrentPresenceOptionChanged", "HomeAvatarHolder"
            )
            onSelfPresenceChanged()
        }
    }

    /**
     * Views are looked up once from the activity's current layout, so each is null if that layout
     * lacks the id; most uses below go through ?. or explicit null checks.
     */
    private var homeAvatarView: View? = activity.findViewById(R.id.home_avatar)
    private var avatarLayout: AvatarLayout? = activity.findViewById(R.id.avatar)
    private var connectionStatusView: ImageView? = activity.findViewById(R.id.connection_status)
    private var reconnectingBar: ProgressBar? = activity.findViewById(R.id.reconnecting_bar)
    private val contactDelegate: SelfContactDelegate = SelfContactDelegate.getInstance()
    /**
     * Self contact whose avatar and presence are shown; it is set in init, replaced in
     * onUserChanged and may be null, in which case the presence part is left out of the
     * description.
     */
    private var contact: Contact?
    private val avatarPresenter: PresenceWatchList

    init {
        // Redraws the presence badges and description each time the activity starts, so they
        // reflect current state whenever it becomes visible.
        val lifecycleObserver = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                onSelfPresenceChanged()
            }
        }
        activity.getLifecycle().addObserver(lifecycleObserver)

        contactDelegate.addListener(this)

        JcfServiceManager.getInstance().getPresenceService().getPresenceDelegate().addObserver(presenceListener)

        updateFteState(activity)

        // The watch list is created with this holder as its ContactPresenceListener before the
        // self contact is read and watched, and refreshAvatar then draws the first picture.
        avatarPresenter = PresenceWatchList("HomeAvatarHolder", this)
        contact = contactDelegate.selfContact
        avatarPresenter.startWatching(contact)

        refreshAvatar()
    }

    /**
     * Update FteSelfManagementOverlay status.
     *
     * @param context The context the overlay is created for.
     */
    private fun updateFteState(context: Context) {
        // The factory may return null, in which case no overlay is shown.
        val overlay = FteSelfManagementOverlay.createSelfManagementOverlay(context)
        overlay?.showInActivity()
    }

    /**
     * Update content description for accessibility.
     */
    private fun updateContentDescription() {
        // The avatar image is hidden from accessibility so a screen reader announces only the
        // combined description set on homeAvatarView.
        avatarLayout?.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // Builds a comma-joined text: drawer label and self URI first, then a disconnected alert,
        // status text and presence when each applies. For example, a disconnected user with status
        // messages off and a self contact set gets four parts: label, URI, alert, presence.
        var contentDescription = (getResourceString(R.string.drawer_open) + ", "
                + contactDelegate.selfUri)

        if (ChatUtils.isDisconnected()) {
            contentDescription += ", " + getResourceString(R.string.menu_setting_alert_acc)
        }

        if (ContactUtils.isStatusMessageEnabled()) {
            contentDescription += (", "
                    + ContactUtils.getStatusText(avatarLayout!!.context, contact))
        }

        // Presence is added only when a self contact exists; a null description from ContactUtils
        // becomes an empty last part.
        if (contact != null) {
            val presence = ContactUtils.getPresenceDescription(contact!!.presence)
            contentDescription += ", " + (presence ?: "")
        }

        if (homeAvatarView != null) homeAvatarView!!.contentDescription = contentDescription
    }

    /**
     * Contact data changed: the picture and badges are redrawn, then the description is rebuilt,
     * since it includes status text and presence.
     */
    override fun onContactUpdated() {
        refreshAvatar()
        updateContentDescription()
    }

    /**
     * Unregisters home avatar listeners.
     */
    fun unregisterListeners() {
        // Detaches this holder from the presence delegate and the self-contact delegate and stops
        // presence watching.
        JcfServiceManager.getInstance().getPresenceService().getPresenceDelegate().removeObserver(presenceListener)
        contactDelegate.removeListener(this)
        avatarPresenter.clearWatches()
    }

    override fun onUserChanged() {
        // The old watch is cleared before the field changes, so the previous user's contact is no
        // longer watched. The new self contact is then watched and everything is redrawn.
        avatarPresenter.clearWatches()
        contact = contactDelegate.selfContact
        avatarPresenter.startWatching(contact)
        refreshAll()
    }

    /**
     * Retrieve string value from resource.
     *
     * @param resourceId The resource id of target string.
     * @return the string content of target resource.
     */
    fun getResourceString(@StringRes resourceId: Int): String {
        // Resolves through avatarLayout's resources, so it relies on the avatar view having been
        // found.
        return avatarLayout!!.resources.getString(resourceId)
    }

    /**
     * Called when self presence changed
     */
    fun onSelfPresenceChanged() {
        Logger.debug(
            Logger.LoggerModule.PRESENCE, this,
            "HomeAvatarHolder.onSelfPresenceChanged()", null
        )
        updateAvatarImage()
        updateContentDescription()
    }

    /**
     * Accessibility setup and the click handler go on the whole home avatar container, so a tap
     * anywhere on it reaches listener.
     */
    fun setAvatarClickListener(listener: View.OnClickListener) {
        AccessibilityUtils.setupAccessibility(homeAvatarView)
        homeAvatarView?.setOnClickListener(listener)
    }

    /**
     * Refreshes avatar, status icon, presence and content description.
     */
    fun refreshAll() {
        // updateContentDescription runs last so it reads the state after the avatar and
        // status-icon updates.
        refreshAvatar()
        updateStatusIcon()
        updateAvatarImage()
        updateContentDescription()
    }

    /**
     * The argument is not used; the held self contact is redrawn, since it is the one being
     * watched.
     */
    override fun onContactPresenceChanged(contact: Contact) {
        updateAvatarImage()
    }

    /**
     * setAvatar sets the picture for the current contact; the presence and out-of-office badges
     * are then redrawn through updateAvatarImage.
     */
    fun refreshAvatar() {
        avatarLayout?.setAvatar(contact)
        updateAvatarImage()
    }

    /**
     * Update avatar status icon.
     */
    fun updateStatusIcon() {
        // Connecting shows only the progress bar, disconnected shows only the status icon and
        // connected shows neither. If none of the three states holds, visibilities stay as they
        // were. The avatar is redrawn in every case.
        if (ChatUtils.isConnecting()) {
            if (connectionStatusView != null) {
                connectionStatusView!!.visibility = View.GONE
            }
            if (reconnectingBar != null) {
                reconnectingBar!!.visibility = View.VISIBLE
            }
        } else if (ChatUtils.isDisconnected()) {
            if (reconnectingBar != null) {
                reconnectingBar!!.visibility = View.GONE
            }
            if (connectionStatusView != null) {
                connectionStatusView!!.visibility = View.VISIBLE
            }
        } else if (ChatUtils.isConnected()) {
            if (reconnectingBar != null) {
                reconnectingBar!!.visibility = View.GONE
            }
            if (connectionStatusView != null) {
                connectionStatusView!!.visibility = View.GONE
            }
        }
        refreshAvatar()
    }

    /**
     *  update the presence status of self avatar.
     */
    fun updateAvatarImage() {
        // Draws only the presence and out-of-office badges for the held contact; the picture
        // itself is set in refreshAvatar.
        avatarLayout?.updatePresence(contact)
        avatarLayout?.updateOutOfOffice(contact)
    }

    /**
     * Redraws the picture and rebuilds the description; the log reports this as a self avatar
     * change.
     */
    override fun onPresenceChanged() {
        Logger.info(
            Logger.LoggerModule.JABBER, this,
            "onSelfAvatarChanged", "Client user avatar changed"
        )
        refreshAvatar()
        updateContentDescription()
    }
}
