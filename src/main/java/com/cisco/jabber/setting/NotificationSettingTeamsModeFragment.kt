/*
 * Shows a notification preference list of three choices, all messages, mentions or off. It writes
 * the choice either to the global option or, when the launching intent flags a space, to one
 * conversation's room option, which also gets a "use global" switch. onCreate reads the intent
 * extras, gets the InstantMessageManager and the conversation, and fills the menu list.
 * onViewCreated binds the views, registers with EventBus and installs NotificationMenuAdapter. Row
 * clicks come back through onItemAction to write the option, while events and mute callbacks
 * re-bind rows so checkmarks follow the manager's current state.
 */
package com.cisco.jabber.setting

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import app.compat.ViewUtils.requireViewById
import com.cisco.jabber.ui.setVisibleOrGone
import app.ui.RecyclerItemCallback
import com.cisco.im.intune.R
import com.cisco.jabber.im.teams.mode.NotificationChoice
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversation
import com.cisco.jabber.jcf.impresenceservicesmodule.MuteConversationError
import com.cisco.jabber.jcf.impresenceservicesmodule.NotificationOption
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.im.IMConversation
import com.cisco.jabber.service.im.InstantMessageManager
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.LinkSpan
import com.cisco.jabber.widget.SwitchCompatView
import conversation.MenuUpdateEvent
import conversation.RefreshEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * @see R.layout.fragment_settings_teams_notifications
 */
class NotificationSettingTeamsModeFragment : BaseSettingFragment(), RecyclerItemCallback<NotificationChoice>,
    IMConversation.MuteListener {
    private lateinit var recyclerView: RecyclerView
    private lateinit var switchContainer: LinearLayout
    private lateinit var switchCompatView: SwitchCompatView
    private lateinit var hintText: TextView
    /**
     * Read from the intent in onCreate and may be null when the extra is absent; it is passed
     * unchanged to every room option write.
     */
    private var conversationId: String? = null
    private var imServiceDelegate: InstantMessageManager? = null
    /**
     * True means per-conversation mode. The hint link can flip it to false at runtime, and because
     * the adapter copies this value when constructed, the adapter must be rebuilt afterwards (see
     * setupAdapter).
     */
    private var fromSpace: Boolean = false
    /**
     * Filled once in onCreate and handed to the adapter by reference, so both see the same
     * entries.
     */
    private val menuItems = ArrayList<NotificationChoice>()
    /**
     * Assigned only when fromSpace is true in onCreate and null otherwise; every space-mode branch
     * dereferences it with !!.
     */
    private var conversation: InstantMessageConversation? = null
    private var conversationService: IMConversation? = null
    /**
     * In global mode a refresh is ignored; in space mode it re-binds rows and re-applies the
     * switch, list and hint visibility.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(refreshEvent: RefreshEvent) {
        if (!fromSpace) {
            recyclerView.adapter?.notifyDataSetChanged()
            updateViewVisibility()
        }
    }

    /**
     * Unlike RefreshEvent, this refreshes in both modes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(menuUpdateEvent: MenuUpdateEvent) {
        recyclerView.adapter?.notifyDataSetChanged()
        updateViewVisibility()
    }

    /**
     * Appends one entry per GlobalNotificationMenu constant in declaration order without clearing
     * the list first, so a second call would duplicate every row.
     */
    private fun initMenuItems() {

        // Requires getOrCreateActiveConversation to have returned a non-null service whenever the
        // screen opens in space mode.
        if (fromSpace) conversation = conversationService!!.getConversationInstance()
        GlobalNotificationMenu.values().forEach {
            menuItems.add(
                NotificationChoice(
                    titleRes = it.stringResId,
                    notification = it.notification
                )
            )
        }
    }

    /**
     * Turning the switch on stores UseGlobal and shows the hint instead of the list. Turning it
     * off stores Mention as the room's starting choice and shows the list again.
     */
    private val checkedChangeListener = object : SwitchCompatView.OnCheckedChangeListener {
        override fun onCheckedChanged(view: View, isChecked: Boolean) {

            // When the activity is no longer usable, nothing is written and no view changes.
            if (ChatUtils.isContextInvalid(activity)) return
            when (view.id) {
                R.id.use_global_switch -> {
                    if (isChecked) {
                        recyclerView.setVisibleOrGone(false)
                        hintText.setVisibleOrGone(true)
                        imServiceDelegate!!.setRoomNotificationOption(conversationId, NotificationOption.UseGlobal)
                    } else {
                        imServiceDelegate!!.setRoomNotificationOption(conversationId, NotificationOption.Mention)
                        recyclerView.setVisibleOrGone(true)
                        hintText.setVisibleOrGone(false)
                    }
                }
            }
        }
    }

    /**
     * Links the first occurrence of textToBeLinked. For text "Hint Global" and link "Global", the
     * span covers indices 5 to 11, end exclusive.
     */
    private fun TextView.setLinkSpan(text: String, textToBeLinked: String, onClick: () -> Unit) {
        val startPos = text.indexOf(textToBeLinked)
        val endPos = startPos + textToBeLinked.length
        val spannableString = SpannableString(text)
        spannableString.setSpan(
            this@NotificationSettingTeamsModeFragment.context?.let { LinkSpan(it, onClick) },
            startPos,
            endPos,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        this.linksClickable = true
        this.isClickable = false
        // Without LinkMovementMethod, taps would not reach the LinkSpan's onClick.
        this.movementMethod = LinkMovementMethod.getInstance()
        this.text = spannableString
    }

    private fun setupHintText() {
        val descriptionText = resources.getString(R.string.teams_notification_use_global_hint)
        val linkToGlobalPreference = resources.getString(R.string.teams_notification_use_global_preference)
        // The link is appended after a space, so indexOf always finds it within the composed
        // string; tapping it switches this screen to editing the global option in place.
        hintText.setLinkSpan("$descriptionText $linkToGlobalPreference", linkToGlobalPreference) {
            fromSpace = false
            setupAdapter()
        }
    }

    /**
     * The switch row is shown only in space mode. In that mode, a UseGlobal room option hides the
     * list behind the hint; in global mode the list is always visible.
     */
    private fun updateViewVisibility() {
        switchContainer.setVisibleOrGone(fromSpace)
        if (fromSpace) {
            if (NotificationOption.UseGlobal == conversation!!.notificationOption) {
                switchCompatView.setChecked(true)
                recyclerView.setVisibleOrGone(false)
                hintText.setVisibleOrGone(true)
            } else {
                switchCompatView.setChecked(false)
                recyclerView.setVisibleOrGone(true)
                hintText.setVisibleOrGone(false)
            }
        } else {
            recyclerView.setVisibleOrGone(true)
            hintText.setVisibleOrGone(false)
        }
    }

    /**
     * Any value other than NoError, including null, shows a centered long toast; the toast is
     * skipped if the fragment has no context.
     */
    private fun showMuteError(error: MuteConversationError?) {
        if (MuteConversationError.NoError != error) {
            val errorMsg = getString(R.string.mute_space_error_msg)
            context?.let {
                Toast.makeText(it, errorMsg, Toast.LENGTH_LONG).apply {
                    this.setGravity(Gravity.CENTER, 0, 0)
                }.show()
            }
        }
    }

    /**
     * Rebuilt rather than refreshed because the adapter and its holders keep the fromSpace and
     * conversation values they were constructed with.
     */
    private fun setupAdapter() {
        updateViewVisibility()
        recyclerView.adapter = NotificationMenuAdapter(
            this@NotificationSettingTeamsModeFragment,
            menuItems,
            imServiceDelegate!!,
            fromSpace,
            conversation
        )
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onMuteFailed(error: MuteConversationError?) {
        showMuteError(error)
    }

    override fun onUnMuteFailed(error: MuteConversationError?) {
        showMuteError(error)
    }

    /**
     * Re-binds every row so checkmarks read the current option again.
     */
    override fun onMutedChanged() {
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Writes only when the tapped choice differs from the stored one. In space mode, if the room
     * holds UseGlobal and the user taps the Mention row, the values differ, so Mention is written
     * even though bind showed Mention as checked.
     */
    override fun onItemAction(
        actionView: RecyclerView?,
        viewHolder: RecyclerView.ViewHolder?,
        item: NotificationChoice?
    ) {
        if (ChatUtils.isContextInvalid(context)) return

        if (fromSpace) {
            // Requires a non-null item and conversation in space mode.
            if (conversation!!.notificationOption != item!!.notification) {
                imServiceDelegate!!.setRoomNotificationOption(conversationId, item.notification)
            }
        } else {
            if (imServiceDelegate!!.getGlobalNotificationOption() != item!!.notification) {
                imServiceDelegate!!.setGlobalNotificationOption(item.notification)
            }
        }
    }

    /**
     * Declaration order fixes the row order: all messages, mentions, off.
     */
    enum class GlobalNotificationMenu(@StringRes val stringResId: Int, val notification: NotificationOption) {
        ALL_MESSAGES(R.string.teams_notification_all_message, NotificationOption.AllMessages),
        AT_MENTIONS(R.string.teams_notification_at_mentions, NotificationOption.Mention),
        OFF(R.string.teams_notification_off, NotificationOption.Off)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        conversationId = activity?.intent?.getStringExtra("KEY_TEAMS_CONVERSATION_ID")
        // A missing extra, or no activity, falls back to global mode.
        fromSpace = activity?.intent?.getBooleanExtra("KEY_TEAMS_FROM_SPACE", false) ?: false
        imServiceDelegate = JcfServiceManager.getInstance().imServiceManager.getInstantMessageManager()
        // Fetched in both modes, with a possibly null conversationId; only space mode reads it in
        // initMenuItems.
        conversationService = (JcfServiceManager.getInstance().imServiceManager.getInstantMessageManager().getOrCreateActiveConversation(conversationId))
        initMenuItems()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setTitleRes(R.string.settings_notifications)
        return inflater.inflate(R.layout.fragment_settings_teams_notifications, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register call in onViewCreated, so no event handler touches this view's
        // lateinit fields after the view is gone.
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
        recyclerView = requireViewById(view, R.id.list)
        switchContainer = requireViewById(view, R.id.switch_container)
        switchCompatView = requireViewById(view, R.id.use_global_switch)
        hintText = requireViewById(view, R.id.hint_text)
        // Sets the visibility before the adapter exists, and reads conversation!! when fromSpace
        // is true.
        updateViewVisibility()
        switchCompatView.setOnCheckedChangeListener(checkedChangeListener)
        recyclerView.adapter = NotificationMenuAdapter(
            this@NotificationSettingTeamsModeFragment,
            menuItems,
            imServiceDelegate!!,
            fromSpace,
            conversation
        )
        setupHintText()
    }

    /**
     * Fixes fromSpace and conversation at construction and passes them on to each holder, so later
     * changes to the fragment's fields are not seen here.
     */
    class NotificationMenuAdapter(
        private val onItemClickListener: RecyclerItemCallback<NotificationChoice>,
        private var menuItems: List<NotificationChoice>,
        private val imServiceDelegate: InstantMessageManager,
        private val fromSpace: Boolean,
        private val conversation: InstantMessageConversation?
    ) :
        RecyclerView.Adapter<NotificationMenuAdapter.MenuViewHolder>() {

        override fun getItemCount(): Int = menuItems.size

        override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
            holder.bind(menuItems[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_settings_teams_notifications_item, parent, false)
            return MenuViewHolder(itemView, onItemClickListener, imServiceDelegate, fromSpace, conversation)
        }

        class MenuViewHolder(
            private val root: View,
            private val listener: RecyclerItemCallback<NotificationChoice>,
            private val imServiceDelegate: InstantMessageManager,
            private val fromSpace: Boolean,
            private val conversation: InstantMessageConversation?,
        ) :
            RecyclerView.ViewHolder(root), View.OnClickListener {
            private val primaryText = requireViewById<TextView>(root, R.id.primary_text)
            private val checkIndicatorImage = requireViewById<ImageView>(root, R.id.check_indicator_image)
            private lateinit var notificationMenu: NotificationChoice

            /**
             * Finds the active option from the manager in global mode or from the conversation in
             * space mode. A stored UseGlobal counts as Mention, which matches the value the switch
             * writes when turned off.
             */
            fun bind(notificationMenu: NotificationChoice) {
                this.notificationMenu = notificationMenu
                primaryText.text = itemView.resources.getString(notificationMenu.titleRes)
                val notification = if (!fromSpace) {
                    imServiceDelegate.getGlobalNotificationOption()
                } else if (NotificationOption.UseGlobal == conversation!!.notificationOption) {
                    NotificationOption.Mention
                } else {
                    conversation.notificationOption
                }
                // Only the row whose option equals the active option shows its check mark; for
                // example, an Off conversation checks only the OFF row.
                checkIndicatorImage.setVisibleOrGone(notification == notificationMenu.notification)
                // Re-set on every bind; the holder itself is the listener, and it reports
                // whichever choice was bound last.
                root.setOnClickListener(this)
            }

            override fun onClick(v: View?) {
                // Casts the parent directly, so this only works while the row is attached to the
                // RecyclerView.
                listener.onItemAction(itemView.parent as RecyclerView, this, notificationMenu)
            }
        }
    }
}
