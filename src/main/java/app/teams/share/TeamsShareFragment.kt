/*
 * Lets the user choose where to share or forward something, either from the conversation list or
 * through a contact picker. Both paths end the host activity with RESULT_OK and an intent carrying
 * CONTACT_URI; a list choice also adds CHAT_TYPE. A tap on a list row first shows a confirmation
 * dialog, and only its OK button ends the activity. The fragment registers with EventBus once its
 * views exist and unregisters when they are destroyed, and contact-list events in between redraw
 * the list.
 */
package app.teams.share

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.filemessage.ShareFileHelper
import app.startup.BaseFragment
import app.startup.DialogUtils
import app.ui.RecyclerItemCallback
import com.cisco.im.intune.R
import com.cisco.jabber.contact.buddylist.EmptyRecycleView
import com.cisco.jabber.im.chat.autosend.ChooseContactActivity
import com.cisco.jabber.im.teams.mode.ConversationListManager
import com.cisco.jabber.im.teams.mode.TeamsBookmarkItem
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType
import conversation.ContactLists
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TeamsShareFragment : BaseFragment(), RecyclerItemCallback<TeamsBookmarkItem>,
    View.OnClickListener {

    private lateinit var shareContactList: LinearLayout
    private lateinit var recycleView: EmptyRecycleView

    private lateinit var teamsChooseContactAdapter: TeamsChooseContactAdapter
    /**
     * Created by a field initializer, so registration runs when the fragment is constructed;
     * results go to onContactPicked.
     */
    private val contactPickerLauncher: ActivityResultLauncher<Intent> = registerActivityResult {
        onContactPicked(it)
    }

    private fun onContactPicked(result: ActivityResult) {
        // Acts only on RESULT_OK with data present, so a cancelled picker leaves this screen open.
        // The forwarded CONTACT_URI may be null if the picker did not set it.
        result.data?.takeIf { result.resultCode == Activity.RESULT_OK }
            ?.let { data ->
                val intent = Intent()
                intent.putExtra("CONTACT_URI", data.getStringExtra("CONTACT_URI"))
                finishWithResult(Activity.RESULT_OK, intent)
            }
    }

    /**
     * Reports the chosen list item by its jid, tagged as a persistent group chat.
     */
    private fun onPersistentGroupSelected(
        item: TeamsBookmarkItem,
        di: DialogInterface,
        which: Int
    ) {
        val intent = Intent()
        intent.putExtra("CONTACT_URI", item.jid)
        intent.putExtra("CHAT_TYPE", IMConversationType.PERSISTENT_GROUP_CHAT.toString())
        finishWithResult(Activity.RESULT_OK, intent)
    }

    /**
     * Does nothing when the fragment has no activity.
     */
    private fun finishWithResult(result: Int, intent: Intent) {
        activity?.setResult(result, intent)
        activity?.finish()
    }

    override fun onItemAction(view: RecyclerView, holder: RecyclerView.ViewHolder, item: TeamsBookmarkItem?) {
        val activity = activity ?: return
        val intent = activity.intent
        // Defaults to 1 when there is no intent or no KEY_AUTO_SEND_TYPE extra; the type picks the
        // share or forward wording of the dialog.
        var type = 1
        if (intent != null) {
            type = activity.intent.getIntExtra(
                "KEY_AUTO_SEND_TYPE",
                1
            )
        }
        item?.also {
            // A touch outside the dialog does not dismiss it, so the user must answer; OK finishes
            // with the selected item.
            DialogUtils.showOkDialog(
                activity,
                ShareFileHelper.getShareOrForwardTitle(activity, type),
                ShareFileHelper.getShareOrForwardMessage(activity, type, it.getBookmarkName()),
                { dlg, w -> onPersistentGroupSelected(item, dlg, w) }
            ).setCanceledOnTouchOutside(false)
        }
    }

    override fun onClick(v: View?) {
        // The contact picker is always launched with send type 1, whatever type this screen was
        // started with.
        val i = Intent(activity, ChooseContactActivity::class.java)
        i.putExtra(
            "KEY_AUTO_SEND_TYPE",
            1
        )
        contactPickerLauncher.launch(i)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.teams_share_to_content, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in onViewCreated.
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ContactLists) {
        // Only non-empty contact lists trigger a full redraw of the rows.
        if (!event.isEmpty) {
            teamsChooseContactAdapter.notifyDataSetChanged()
        }
    }

    override fun onViewCreated(
        view: View, savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Without an activity nothing is set up, so the adapter stays uninitialised and the
        // fragment never registers for events.
        val activity = activity ?: return
        recycleView = ViewCompat.requireViewById(view, R.id.list)
        shareContactList = ViewCompat.requireViewById(view, R.id.share_contact_list_group)
        val conversationListManager = ConversationListManager.getInstance()
        // The manager's conversation list is passed directly, and the adapter reads rows from it
        // by position.
        val bookmarkList = conversationListManager.conversations
        teamsChooseContactAdapter = TeamsChooseContactAdapter(activity, bookmarkList, this@TeamsShareFragment)
        shareContactList.setOnClickListener(this@TeamsShareFragment)
        recycleView.adapter = teamsChooseContactAdapter
        // Registered last, so onEvent can only run after the lateinit adapter has been assigned.
        EventBus.getDefault().register(this)
    }
}
