/*
 * Shows a bottom sheet where the user picks the notification level for one teams conversation.
 * onCreate reads the conversation id from the fragment arguments, looks the conversation up
 * through the IM service, and builds one NotificationChoice per UseGlobalNotificationMenu
 * constant. If no conversation is found, the sheet dismisses itself. onViewCreated passes those
 * choices, the global option and the conversation to OptionsAdapter, whose view holders check the
 * row matching the current option and report taps back to onItemAction. onItemAction closes the
 * sheet and sends a new option to the service only when connected and the option really changes.
 */
package com.cisco.jabber.im.teams

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import app.compat.ViewUtils
import app.ui.RecyclerItemCallback
import com.cisco.im.intune.R
import com.cisco.jabber.im.teams.mode.NotificationChoice
import com.cisco.jabber.im.teams.mode.TeamsBookmarkItem
import com.cisco.jabber.jcf.impresenceservicesmodule.NotificationOption
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.im.InstantMessageManager
import com.cisco.jabber.utils.ChatUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.Objects

class NotificationBottomSheetDialogFragment : BottomSheetDialogFragment(), RecyclerItemCallback<NotificationChoice> {

    companion object Factory {
        /**
         * The bundle is expected to hold the conversation id under "KEY_TEAMS_CONVERSATION_ID",
         * which onCreate reads to find the conversation.
         */
        fun newInstance(bundle: Bundle): NotificationBottomSheetDialogFragment {
            val dialog = NotificationBottomSheetDialogFragment()
            dialog.arguments = bundle
            return dialog
        }
    }

    private var conversationId: String? = null
    private var conversation: TeamsBookmarkItem? = null

    private lateinit var imServiceDelegate: InstantMessageManager

    private lateinit var recyclerView: RecyclerView
    private lateinit var title: TextView

    /**
     * Filled once in onCreate in enum declaration order, so position 0 is always the USE_GLOBAL
     * row; the adapter is given this same list.
     */
    private var menuItems: MutableList<NotificationChoice> = mutableListOf()

    /**
     * Appends without clearing, so it relies on being called once per fragment instance, which
     * onCreate does.
     */
    private fun populateMenuItems() {
        for (item in UseGlobalNotificationMenu.values()) {
            // The non-null assertion cannot fail, because every constant's notification went
            // through requireNonNull when the enum was initialized.
            menuItems.add(NotificationChoice(
                    item.stringResId,
                    item.notification!!))
        }
    }

    /**
     * The sheet is dismissed first so it closes on every tap, even when a check below returns
     * early; for example, if the conversation is already at Mention and AT_MENTIONS is tapped,
     * nothing is sent to the service.
     */
    override fun onItemAction(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, data: NotificationChoice) {
        dismiss()

        if (ChatUtils.checkNotConnectedAndToast(context)) {
            return
        }

        val teamsBookmarkItem = conversation ?: return

        if (teamsBookmarkItem.notificationOption == data.notification) {
            return
        }

        imServiceDelegate.setRoomNotificationOption(conversationId, data.notification)
    }

    /**
     * The parameter named arguments is the saved state; the fragment's own bundle comes from
     * getArguments().
     */
    override fun onCreate(arguments: Bundle?) {
        super.onCreate(arguments)

        conversationId = getArguments()?.getString("KEY_TEAMS_CONVERSATION_ID")
        // Assigned before the conversation lookup, so this lateinit field is set even on the path
        // that dismisses the sheet.
        imServiceDelegate = JcfServiceManager.getInstance().imServiceManager.imServiceDelegate

        // teamsModeManager may be null; the safe call then leaves conversation null and the check
        // below dismisses.
        val model = JcfServiceManager.getInstance().imServiceManager.imServiceDelegate.teamsModeManager

        conversation = model?.findConversationByUri(conversationId)

        // On this path menuItems stays empty.
        if (conversation == null) {
            dismiss()
            return
        }

        populateMenuItems()
    }

    /**
     * The notification type is nullable, but each constant wraps its option in requireNonNull,
     * which throws NullPointerException with the given message during enum initialization if that
     * option is null.
     */
    enum class UseGlobalNotificationMenu(@StringRes val stringResId: Int, val notification: NotificationOption?
    ) {
        USE_GLOBAL(R.string.teams_notification_use_global_details,
                Objects.requireNonNull(
                        NotificationOption.UseGlobal, "UseGlobal must not be null")),
        ALL_MESSAGES(R.string.teams_notification_all_message,
                Objects.requireNonNull(
                        NotificationOption.AllMessages, "AllMessages must not be null")),
        AT_MENTIONS(R.string.teams_notification_at_mentions,
                Objects.requireNonNull(
                        NotificationOption.Mention, "Mention must not be null")),
        OFF(R.string.teams_notification_off,
                Objects.requireNonNull(
                        NotificationOption.Off, "Off must not be null"));

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // context!! throws if the fragment is not attached; the fragment's theme is passed to the
        // dialog.
        val dialog = BottomSheetDialog(context!!, theme)
        ViewUtils.adjustBottomSheetWidth(dialog)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings_teams_use_global_notifications,
                container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title = ViewUtils.requireViewById(view, R.id.bottom_dialog_title)
        title.text = conversation?.getBookmarkName()
        recyclerView = ViewUtils.requireViewById(view, R.id.list)
        // The global option is read once here, so the USE_GLOBAL row shows its value as of view
        // creation.
        val globalNotificationOption = imServiceDelegate.globalNotificationOption
        recyclerView.adapter = OptionsAdapter(this, menuItems, globalNotificationOption, conversation)
    }

    /**
     * Renders the menu rows; only the USE_GLOBAL row gets a second line that shows the global
     * option.
     */
    class OptionsAdapter(
            private val onItemClickListener: RecyclerItemCallback<NotificationChoice>,
            private val list: List<NotificationChoice>,
            private val globalNotificationOption: NotificationOption,
            private val selectedConversation: TeamsBookmarkItem?
    ) :
            RecyclerView.Adapter<OptionsAdapter.MenuViewHolder>() {
        companion object {
            private const val TYPE_NORMAL = 1
            /**
             * getItemViewType returns 0 only for the row whose notification is UseGlobal;
             * onCreateViewHolder uses that value to pick the two-line layout and
             * SecondaryMenuViewHolder.
             */
            private const val TYPE_USE_GLOBAL_OPTION = 0
        }



        override fun getItemCount(): Int {
            return list.size
        }

        override fun getItemViewType(position: Int): Int {
            return if (list[position].notification == NotificationOption.UseGlobal) {
                TYPE_USE_GLOBAL_OPTION
            } else {
                TYPE_NORMAL
            }
        }

        override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
            holder.bind(list[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
            return if (viewType == TYPE_USE_GLOBAL_OPTION) {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.fragment_use_global_notifications_second_item, parent, false)
                SecondaryMenuViewHolder(view, onItemClickListener, globalNotificationOption, selectedConversation)
            } else {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.fragment_use_global_notifications_item, parent, false)
                MenuViewHolder(view, onItemClickListener, selectedConversation)
            }
        }

        /**
         * Holds the row's choice so that onClick can report it to the listener.
         */
        open class MenuViewHolder(
                root: View,
                private val listener: RecyclerItemCallback<NotificationChoice>,
                private val conversation: TeamsBookmarkItem?
        ) : RecyclerView.ViewHolder(root), View.OnClickListener {
            private val rootView = root
            private val titleText: TextView = ViewUtils.requireViewById(root, R.id.primary_text)
            private lateinit var notificationMenu: NotificationChoice
            private val checkIndicator = ViewUtils.requireViewById<ImageView>(rootView, R.id.check_indicator_image)

            open fun bind(notificationMenu: NotificationChoice) {
                this.notificationMenu = notificationMenu
                titleText.text = this.itemView.resources.getString(notificationMenu.titleRes)
                // When the conversation is null, the check indicator keeps its inflated
                // visibility; otherwise it is visible only on the row equal to the conversation's
                // current option.
                if (conversation != null) {
                    ViewUtils.setVisibleOrGone(checkIndicator, conversation.notificationOption == notificationMenu.notification)
                }
                // The listener is set again on each bind; onClick always reports the most recently
                // bound choice.
                rootView.setOnClickListener(this)
            }

            override fun onClick(v: View?) {
                // The cast assumes the row is attached to a RecyclerView when tapped.
                listener.onItemAction(itemView.parent as RecyclerView, this, notificationMenu)
            }
        }

        class SecondaryMenuViewHolder(
                root: View,
                listener: RecyclerItemCallback<NotificationChoice>,
                globalNotificationOption: NotificationOption,
                selectedConversation: TeamsBookmarkItem?
        ) : MenuViewHolder(root, listener, selectedConversation) {
            private val secondaryText: TextView = ViewUtils.requireViewById(root, R.id.secondary_text)
            private val secondaryRootView = root
            private val secondaryOption = globalNotificationOption

            override fun bind(notificationMenu: NotificationChoice) {
                super.bind(notificationMenu)
                // The row's title comes from super.bind, and the second line is filled from the
                // global option captured at construction.
                secondaryText.text = this.itemView.resources.getString(resolveLabelRes(secondaryOption))
            }

            /**
             * Converts a [NotificationOption] to the label resource used by the menu items.
             */
            private fun resolveLabelRes(option: NotificationOption): Int {
                // Any option other than AllMessages or Mention falls through to the off label,
                // UseGlobal included; for example, a global Mention makes the USE_GLOBAL row read
                // with the at-mentions string.
                return if (option == NotificationOption.AllMessages) R.string.teams_notification_all_message
                else if (option == NotificationOption.Mention) R.string.teams_notification_at_mentions
                else R.string.teams_notification_off
            }
        }

    }

}
