/*
 * Shows a grid of actions for one conversation below an anchor view and reports the chosen action
 * to a listener. show builds the item list from the conversation type, the spaces setting and the
 * meeting and conferencing capabilities, then sets a grid adapter whose view holders decide each
 * item's enabled state and label. The mute and favorite rows keep their icon, label and row in
 * fields, so updateMute, updateFavorite and onMuteResult can redraw them while the popup is open.
 * Each of these rows stores its on/off state as a Boolean tag on its icon. Dismissal runs a
 * slide-and-fade animation before the window really closes.
 */
package com.cisco.jabber.im.chat

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.compat.ViewUtils
import app.meeting.MeetingManager
import app.notification.NotificationHelper
import app.startup.DynamicUIUtil
import com.cisco.im.intune.R
import com.cisco.jabber.app.DialogActivity
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType
import com.cisco.jabber.jcf.impresenceservicesmodule.MuteConversationError
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.im.IMConversation
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.MeetingUtils
import com.microsoft.intune.mam.client.widget.MAMPopupWindow

/**
 * The content view must contain the item grid. The fragment supplies the activity used for error
 * messages, and every item is checked against the given conversation.
 */
class ChatDropDownPopupWindow(fragment: Fragment, view: View,
                              imConversationDelegate: IMConversation, private val onChatDropDownActionListener: ActionListener) : MAMPopupWindow() {
    /**
     * onDismissRequested fires once, when a dismissal starts and before the animation runs.
     * onItemSelected fires for each click on an enabled item that passes the connection check.
     */
    interface ActionListener {
        fun onDismissRequested()
        fun onItemSelected(item: ChatDropDownData)
    }
    /**
     * True from the start of the exit animation until the window closes. It stops a second dismiss
     * from restarting the animation or notifying the listener twice.
     */
    private var isDismissing: Boolean = false
    val view: View
    val fragment: Fragment
    val imConversationDelegate: IMConversation
    /**
     * Set when the favorite item is bound. It stays null until then, so updateFavorite does
     * nothing before the grid shows that item. Its tag holds the current favorite state.
     */
    private var favoriteIcon: ImageView? = null
    /**
     * Set when the mute item is bound. Its tag holds the current muted state, and updateMute does
     * nothing while it is null.
     */
    private var muteIcon: ImageView? = null
    /**
     * Made non-clickable while a favorite change is pending, and clickable again by
     * updateFavorite(true).
     */
    private var favoriteContainer: View? = null
    /**
     * Assigned in bind before updateFavorite(true) runs, and that refresh depends on it.
     */
    private lateinit var addRemoveFavoriteText: TextView
    /**
     * Made non-clickable by a mute click and clickable again by onMuteResult.
     */
    private var muteContainer: View?= null
    private lateinit var muteUnmuteText: TextView

    /**
     * Filled by buildDropDownItems and read live by the adapter, so show rebuilds it before it
     * sets a new adapter.
     */
    private val chatDropDownDataList: ArrayList<ChatDropDownData> = ArrayList()
    /**
     * Looked up once in the content view at construction. It is the grid, and it is the view that
     * the open and close animations move.
     */
    private val recyclerView: RecyclerView = ViewUtils.requireViewById(view, R.id.drop_down_item_container)

    /** Constructor of ChatDropDownPopupWindow  */
    /**
     * @param view The view that the PopupWindow should use as its content.
     */
    init {
        this.view = view
        this.fragment = fragment
        this.imConversationDelegate = imConversationDelegate
        setBackgroundDrawable(ColorDrawable())
        isFocusable = true
        // A touch-down on the content view that no child consumes closes the popup.
        view.setOnTouchListener(View.OnTouchListener { _, event: MotionEvent -> onTouchOutside(event) })
    }

    /**
     * Builds the chatDropDownDataList collection based on the current conversation type and capabilities
     */
    private fun buildDropDownItems() {
        // Cleared first so that repeated show calls don't duplicate items. Example: with spaces
        // on, a P2P chat that allows adding people and meetings gives add participants, meeting,
        // favorite, mute and info, in that order.
        chatDropDownDataList.clear()
        val conversationType = imConversationDelegate.type
        // Persistent group chats also need the addParticipants capability; every other type needs
        // only canAddParticipants.
        if ((IMConversationType.PERSISTENT_GROUP_CHAT != conversationType || imConversationDelegate.conversationInstance.capabilities.addParticipants) && imConversationDelegate.canAddParticipants()) {
            chatDropDownDataList.add(ChatDropDownData.ADD_PARTICIPANTS)
        }

        val isMeetingEnabled = MeetingUtils.canStartMeetingWith(imConversationDelegate)
        // Both branches add the meeting item when it is allowed, but only non-P2P chats can also
        // get the conference item.
        if (IMConversationType.P2P_CHAT == imConversationDelegate.type) {
            if(isMeetingEnabled){
                chatDropDownDataList.add(ChatDropDownData.WEBEX_MEETING)
            }
        } else {
            if (isMeetingEnabled) {
                chatDropDownDataList.add(ChatDropDownData.WEBEX_MEETING)
            }
            if(canStartConference())
              chatDropDownDataList.add(ChatDropDownData.CONFERENCE)
        }
        // Profile appears only for P2P chats when spaces are off.
        if(!ChatUtils.isSpacesEnabled() && IMConversationType.P2P_CHAT == conversationType) {
            chatDropDownDataList.add(ChatDropDownData.PROFILE)
        }

        // With spaces on, every conversation gets favorite, plus mute for P2P chats or
        // notification for the others. With spaces off, mute appears only for a persistent group
        // chat whose capabilities allow muting.
        if(ChatUtils.isSpacesEnabled()) {
            chatDropDownDataList.add(ChatDropDownData.FAVORITE)
            if(IMConversationType.P2P_CHAT == conversationType) {
                chatDropDownDataList.add(ChatDropDownData.MUTE_UNMUTE)
            }
            else {
                chatDropDownDataList.add(ChatDropDownData.NOTIFICATION)
            }
        }
        else if(IMConversationType.PERSISTENT_GROUP_CHAT == conversationType &&
          imConversationDelegate.conversationInstance?.capabilities?.muteConversation == true)
              chatDropDownDataList.add(ChatDropDownData.MUTE_UNMUTE)
        // Info goes last. Example: with spaces off, a persistent group chat with mute capability
        // and bridge conferencing but no meeting gives conference, mute and info, plus add
        // participants if that is allowed.
        if(ChatUtils.isSpacesEnabled() ||IMConversationType.PERSISTENT_GROUP_CHAT == conversationType) {
            chatDropDownDataList.add(ChatDropDownData.INFO)
        }
    }

    /**
     * Returns true for every event, so the content view consumes it. Only ACTION_DOWN triggers
     * dismiss, so the rest of a gesture does nothing.
     */
    private fun onTouchOutside(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            dismiss()
        }
        return true
    }

    /**
     * Reloads the favorite state from the conversation when refreshState is true,
     * otherwise toggles it and passes the new state to the conversation.
     */
    fun updateFavorite(refreshState: Boolean) {
        // The toggle relies on the tag already holding a Boolean from a refresh, and bind
        // refreshes before any click is possible. Example: tag true becomes false,
        // setFavorite(false) is sent, and the label switches to the plain favorite string.
        if (favoriteIcon != null) {
            if (refreshState) {
                favoriteIcon!!.tag = imConversationDelegate.conversationInstance.isFavorite
                // Re-enables the row that the click handler disabled. On the first bind the
                // container field is still null here, so this does nothing then.
                favoriteContainer?.isClickable = true
            } else {
                val tag = favoriteIcon!!.tag as Boolean
                favoriteIcon!!.tag = !tag
                val setResult = favoriteIcon!!.tag as Boolean
                imConversationDelegate.setFavorite(setResult)
            }
            val newtag = favoriteIcon!!.tag as Boolean
            favoriteIcon!!.setImageResource(if(newtag) R.drawable.icon_justifycenter else R.drawable.icon_favorite)
            addRemoveFavoriteText.setText(if(favoriteIcon!!.tag as Boolean) R.string.remove_favorite else R.string.favorite)
        }
    }

    /**
     * Handles the result of a mute request.
     * @param error The mute error, or null to refresh the mute state.
     */
    fun onMuteResult(error: MuteConversationError?) {
        // An error shows a message and leaves the icon as it was. Success reloads the muted flag
        // from the conversation.
        if (error != null) {
            showMuteError(error)
        } else {
            updateMute(true)
        }
        // This runs in both cases, so a single result ends the pending state that a mute click
        // leaves.
        muteContainer?.isClickable= true
    }

    /**
     * Reloads the mute state from the conversation when refreshState is true,
     * otherwise toggles it and passes the new state to the conversation.
     */
    fun updateMute(refreshState: Boolean) {
        // Uses the same tag-based toggle as updateFavorite, but without the clickable reset, which
        // onMuteResult does instead. Example: tag false becomes true, setMuted(true) is sent, and
        // the label reads unmute.
        if (muteIcon != null) {
            if (refreshState) {
                muteIcon!!.tag = imConversationDelegate.conversationInstance.muted
            } else {
                val tag = muteIcon!!.tag as Boolean
                muteIcon!!.tag = !tag
                val setResult = muteIcon!!.tag as Boolean
                imConversationDelegate.setMuted(setResult)
            }
            val newtag = muteIcon!!.tag as Boolean
            muteIcon!!.setImageResource(if(newtag) R.drawable.icon_mute else R.drawable.icon_unmute)
            muteUnmuteText.setText(if(muteIcon!!.tag as Boolean) R.string.unmute else R.string.mute)
        }
    }

    private fun showMuteError(error: MuteConversationError) {
        // NoError is treated like a null error and shows nothing.
        if (error != MuteConversationError.NoError) {
            // A fragment that is no longer attached to an activity drops the message silently.
            val activity: Activity = fragment.activity ?: return
            val errorMsg: String = activity.getString(R.string.mute_space_error_msg)
            // Depending on the active-state check, shows either a dialog or an alternate
            // notification, both with the same title and message.
            if (JabberUtils.isJabberActive()) {
                DialogActivity.showDialog(activity, R.string.error_title, errorMsg,
                  R.string.ok, true)
            } else {
                NotificationHelper.showAlternateDialogNotification(activity, R.string.error_title, errorMsg)
            }
        }
    }

    /**
     * Overridden to animate the popup out before it is dismissed.
     */
    override fun dismiss() {
        // The listener is told at the start. The window closes only when the animation callback
        // fires, and the flag is cleared afterwards so that a later show can be dismissed again.
        if (isDismissing) return

        isDismissing = true
        onChatDropDownActionListener.onDismissRequested()
        ViewAnimationUtils.slideAndFade(false, view, recyclerView,
          object : ViewAnimationUtils.OnAnimationEndCallback {
              override fun onAnimationFinished() {
                  super@ChatDropDownPopupWindow.dismiss()
                  isDismissing = false
              }
          }
        )
    }

    /**
     * Using the members, actually build and show the popup.
     *
     * @param anchorView The view the popup is shown below.
     * @param enabled   Whether or not the popup should be set to enabled or not.
     * @param animate   Whether or not the popup should animate in.
     */
    fun show(anchorView: View, enabled: Boolean, animate: Boolean) {
        // The list must be built before the adapter is set, and the content view must be set
        // before showAsDropDown. Without animate, the grid appears immediately.
        buildDropDownItems()
        setupRecyclerView(enabled)
        this.contentView = view
        if (animate) {
            ViewAnimationUtils.slideAndFade(true, view, recyclerView, null)
        }
        this.showAsDropDown(anchorView)
    }

    /**
     * The drop-down items shown in a {@link #ChatDropDownPopupWindow}.

     */
    enum class ChatDropDownData(@DrawableRes val icon: Int,
                                @StringRes val text: Int, @StringRes val contentDescriptionDefault: Int,
                                @StringRes val contentDescriptionDisabled: Int) {
        /**
         * bind reads the description pairs: the default one when the item is enabled and the
         * disabled one otherwise. The last four items use one string for both, so their spoken
         * label never changes. updateMute replaces the mute icon and text when that item is bound.
         */
        ADD_PARTICIPANTS(R.drawable.icon_filetransfer_addparticipant, R.string.group_chat_participantslist_add_participants, R.string.group_chat_participantslist_add_participants, R.string.add_participant_disabled),
        CONFERENCE(R.drawable.icon_start_conference, R.string.imp_groupchat_start_conference, R.string.start_conference_description, R.string.disabled_start_conference),
        WEBEX_MEETING(R.drawable.icon_start_meeting, R.string.profile_menu_instantmeeting, R.string.start_webex_description, R.string.disabled_start_webex_description),
        PROFILE(R.drawable.icon_userprofile, R.string.profile_menu_viewprofile, R.string.profile_menu_viewprofile, R.string.disabled_phone_call),
        FAVORITE(R.drawable.icon_favorite, R.string.favorite, R.string.favorite, R.string.favorite),
        NOTIFICATION(R.drawable.icon_notifications, R.string.notification, R.string.notification, R.string.notification),
        MUTE_UNMUTE(R.drawable.icon_unmute, R.string.mute, R.string.mute, R.string.mute),
        INFO(R.drawable.icon_info, R.string.info, R.string.info, R.string.info);

    }
    private fun canStartConference(): Boolean {
        // False whenever spaces are on. Otherwise it is true if the conversation service reports
        // bridge conferencing or meet-now support.
        return !ChatUtils.isSpacesEnabled() && (JcfServiceManager.getInstance().getConversationServiceManager().getCapabilities().getBridgeConferencing() ||
          JcfServiceManager.getInstance().getConversationServiceManager().getCapabilities().isMeetNowSupported())
    }
    /**
     * Reads the outer list each time, so the count follows the current list. defaultEnabled is
     * passed to every bind but matters only for add participants.
     */
    private inner class DropDownAdapter(private val defaultEnabled: Boolean) : RecyclerView.Adapter<ItemViewHolder>() {
        override fun getItemCount(): Int {
            return chatDropDownDataList.size
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val dropDownData: ChatDropDownData = chatDropDownDataList[position]
            holder.bind(dropDownData, defaultEnabled)
        }

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): ItemViewHolder {
            // Inflated without attaching to the parent, so the grid layout manager places the row.
            val rootView = LayoutInflater.from(parent.context)
              .inflate(R.layout.chat_drop_down_item, parent, false)
            return ItemViewHolder(rootView)
        }
    }

    /**
     * Determine whether or not a certain item in {@link #ChatDropDownPopupWindow} should be enabled.

     * @param imConversation The conversation model containing the conversation and capabilities.

     * @param defaultEnabled The enabled state used for ADD_PARTICIPANTS.

     * @param dropDownData   The chat drop down button for which we want to determine the enabled
     * *                       state.
     * *
     * @return Whether or not the button should be enabled.
     */
    private fun isItemEnabled(imConversation: IMConversation?, defaultEnabled: Boolean,
                              dropDownData: ChatDropDownData): Boolean {
        // The meeting item is enabled only when meetings are allowed and the conversation isn't
        // null. In a P2P chat it then follows isCmrAvailable; otherwise it follows
        // MeetingManager.canStartFromConversation. Profile is enabled only for P2P chats.
        // Favorite, notification, mute and info are always enabled.
        val canStartMeeting = MeetingUtils.canStartMeetingWith(imConversation)
        val isCmrAvailable = MeetingUtils.isCmrAvailable()
        when (dropDownData) {
            ChatDropDownData.ADD_PARTICIPANTS -> return defaultEnabled
            ChatDropDownData.WEBEX_MEETING -> if(canStartMeeting && imConversation!= null) {
                return if(IMConversationType.P2P_CHAT == imConversation.type) isCmrAvailable else
                    MeetingManager.canStartFromConversation(imConversation)
            }
            ChatDropDownData.CONFERENCE -> return MeetingManager.canJoinConversationMeeting(imConversation!!)
            ChatDropDownData.PROFILE -> if(imConversation != null && IMConversationType.P2P_CHAT == imConversation.type) return true
            else -> return true
        }
        return false
    }

    /**
     * Helper method for setting up the {@link RecyclerView} on the
     * {@link ChatDropDownPopupWindow} that shows the drop-down items in a grid.

     * @param defaultEnabled     Whether or not this popup should be enabled.
     */
    private fun setupRecyclerView(defaultEnabled: Boolean) {
        // Six columns on tablets and four otherwise. For example, five items on a phone fill one
        // row of four and a second row of one.
        val layoutManager: GridLayoutManager =
                if(DynamicUIUtil.isTablet(view.context))
                     GridLayoutManager(view.context, 6, GridLayoutManager.VERTICAL, false)
                else  GridLayoutManager(JabberApplication.getAppContext(), 4, GridLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = DropDownAdapter(defaultEnabled)
    }

    /**
     * A view holder for items in a {@link ChatDropDownPopupWindow}.
     */
    private inner class ItemViewHolder(chatDropDownItem: View) : RecyclerView.ViewHolder(chatDropDownItem) {
        private val icon: ImageView = ViewUtils.requireViewById(chatDropDownItem, R.id.icon)
        private val text: TextView = ViewUtils.requireViewById(chatDropDownItem, R.id.text)

        /**
         * Binds the view information to the given {@link ChatDropDownData}.
         *
         * @param chatDropDownData The data for which to bind this viewHolder's views.
         */
        fun bind(chatDropDownData: ChatDropDownData, defaultEnabled: Boolean) {
            // The icon and text come from the enum, and the mute and favorite blocks below may
            // overwrite them with the current state.
            icon.setImageResource(chatDropDownData.icon)
            text.setText(chatDropDownData.text)
            // The enabled state decides the spoken description, the dimmed look, and whether a
            // click listener is attached at all.
            val enabled = isItemEnabled(imConversationDelegate, defaultEnabled,
              chatDropDownData)
            itemView.contentDescription = view.context.getString(if (enabled)
                chatDropDownData.contentDescriptionDefault
            else
                chatDropDownData.contentDescriptionDisabled)
            icon.isEnabled = enabled
            text.isEnabled = enabled
            // Stores this row's views before refreshing, because updateMute writes to muteIcon and
            // muteUnmuteText. A later bind of the same item replaces the stored views.
            if(chatDropDownData == ChatDropDownData.MUTE_UNMUTE) {
                muteIcon= icon
                muteUnmuteText = text
                updateMute(true)
                muteContainer= itemView
            }
            if(chatDropDownData == ChatDropDownData.FAVORITE) {
                favoriteIcon= icon
                addRemoveFavoriteText = text
                updateFavorite(true)
                favoriteContainer= itemView
            }
            if (enabled) {
                // Mute and favorite keep the popup open. With no connection the click is aborted;
                // otherwise the row stays non-clickable until a refresh or mute result re-enables
                // it. Every other item closes the popup first, and then the listener receives the
                // item.
                itemView.setOnClickListener { v->
                    if(chatDropDownData ==  ChatDropDownData.MUTE_UNMUTE || chatDropDownData ==  ChatDropDownData.FAVORITE) {
                     if(ChatUtils.checkNotConnectedAndToast(fragment.activity)) {
                            return@setOnClickListener
                        }
                        else {
                            itemView.isClickable= false
                        }
                    }
                    else dismiss();
                    onChatDropDownActionListener.onItemSelected(chatDropDownData)
                }
            }
        }
    }

    companion object
}
