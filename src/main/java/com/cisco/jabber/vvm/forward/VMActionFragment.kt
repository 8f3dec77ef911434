/*
 * Runs the screen for composing a voicemail in create, reply, reply-all or forward mode, with a
 * recipient chip field, a contact search list, an optional recorded attachment and a send menu
 * item. onAttach fetches the voicemail services and registers for bus events, list changes and the
 * ForwardVoicemail config key, all undone in onDetach. onViewCreated reads the action type, loads
 * the target voicemail and wires the search adapter. It then either restores saved recipients and
 * any recording, or builds the recipients from the voicemail. Picking a search result adds to
 * invitees, whose observer mirrors every change into chips and the menu state. Sending goes
 * through the voicemail service manager, and OutgoingVoicemailEvent then drives the progress,
 * success and retry UI.
 */
package com.cisco.jabber.vvm.forward

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cisco.im.intune.R
import com.cisco.jabber.common.widget.EmptyRecyclerLayout
import com.cisco.jabber.contact.search.SearchItemStateView
import com.cisco.jabber.im.startchat.chip.RecipientEditTextView
import com.cisco.jabber.jcf.contactservicemodule.Contact
import com.cisco.jabber.jcf.voicemailservicemodule.Voicemail
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailError
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailSendInvoker
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.config.delegate.ConfigChangedEvent
import com.cisco.jabber.service.presence.delegate.PresenceServiceDelegate
import com.cisco.jabber.service.vvm.VoicemailListManager
import com.cisco.jabber.service.vvm.VvmContactDelegate
import com.cisco.jabber.service.vvm.VvmServiceManager
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.utils.Logger.LoggerModule.VVM
import com.cisco.jabber.utils.PermissionUtils
import com.cisco.jabber.utils.getColor
import com.cisco.jabber.vvm.VMContact
import com.cisco.jabber.vvm.VMListFragment
import com.cisco.jabber.vvm.VoicemailPlayer
import app.compat.ActivityFinder
import app.compat.SdkLevels
import app.compat.ViewUtils
import app.startup.BaseFragment
import app.startup.DialogUtils
import app.startup.ToastHelper
import app.ui.binding.ActionFragmentBinding
import app.voicemail.ContactsUpdatedEvent
import app.voicemail.VoicemailContactSearch
import app.voicemail.VoicemailUtils
import app.contacts2.ChipItem
import app.contacts2.VmContactItem
import contacts.DuplicateContactFilter
import contacts.ObservableList
import telemetry.TelemetryEvent
import telemetry.TelemetryReporter
import com.cisco.jabber.ui.attachScrollListener
import com.google.android.material.snackbar.Snackbar
import app.compat.ViewUtils.setVisibleOrGone as setViewVisible
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.util.ArrayList

/**
 * The fragment is its own listener for chip-field queries, chip removal, voicemail list changes
 * and clicks on the two attachment buttons.
 */
class VMActionFragment : BaseFragment(), RecipientEditTextView.OnQueryTextListener, RecipientEditTextView.OnChipChangeListener, VoicemailListManager.VoicemailListener, View.OnClickListener {
    /**
     * Assigned in onCreateView; reading it earlier throws because it is lateinit.
     */
    private lateinit var binding: ActionFragmentBinding
    private lateinit var vmForwardBody: LinearLayout


    /**
     * Set in initServices during onAttach; every use goes through a safe call, so calls are
     * skipped while it is null.
     */
    private var vvmService: VoicemailListManager? = null

    /**
     * Holds the contact search; its contact list is handed directly to InviteeAdapter, so clearing
     * it empties the visible results.
     */
    private var searchResult: VoicemailContactSearch? = null

    /**
     * Stays null in CREATE mode, because loadVoicemail returns before looking anything up.
     */
    private var voicemail: Voicemail? = null

    lateinit var callerName: TextView
    lateinit var switcher: ViewSwitcher
    lateinit var editTextView: RecipientEditTextView

    /**
     * forwardPlayer plays the server voicemail in forward mode; recordPlayer plays the local
     * recording. Both follow the fragment's onStart and onStop.
     */
    private var forwardPlayer: VoicemailPlayerBase? = null
    private var recordPlayer: VoicemailPlayerBase? = null
    private var adapter: InviteeAdapter? = null
    /**
     * The chosen recipients, with additions made through addIfAbsent. They are observed by
     * inviteeListener and written to the saved state under INVITE_KEY.
     */
    private val invitees: DuplicateContactFilter = DuplicateContactFilter()

    /**
     * Placeholder until onViewCreated reads the real type from the arguments.
     */
    private var actionType: VMListFragment.VmActionType = VMListFragment.VmActionType.CREATE

    private lateinit var emptySearch: SearchItemStateView
    private lateinit var addAttachBtn: FrameLayout
    private lateinit var attachRemoveButton: ImageButton
    private lateinit var emptyRecyclerLayout: EmptyRecyclerLayout

    private var contactService: VvmContactDelegate? = null
    private var presenceDelegate: PresenceServiceDelegate? = null

    /**
     * True only between onSaveInstanceState and the next onStart; onDestroy checks it so a
     * recording survives recreation.
     */
    private var stateSaved = false

    /**
     * Keeps the chip field and the menu in step with invitees, so code only needs to change
     * invitees and never the chips directly.
     */
    private val inviteeListener: ObservableList.ListObserver<VMContact> = object : ObservableList.ListObserver<VMContact> {
        override fun onItemInserted(position: Int, item: VMContact) {
            invalidateMenu()
            // Each chip is built from the unknown-name string plus the contact itself.
            val name = editTextView.context.getString(R.string.general_unknown_std)
            editTextView.addChip(VmContactItem(name, item))
            // After a pick, the results list is hidden and the attachment switcher shown, matching
            // what updateEmptyState does for an empty query.
            setViewVisible(emptyRecyclerLayout, false)
            ViewUtils.setVisibleOrGone(switcher, true)
        }

        override fun onItemRemoved(position: Int, item: VMContact) {
            invalidateMenu()
            val name = editTextView.context.getString(R.string.general_unknown_std)
            // A fresh VmContactItem is passed here, not the object that was added as a chip.
            editTextView.removeChip(VmContactItem(name, item))

        }

        // The send item's enabled state depends on invitees, so every change re-runs
        // onPrepareOptionsMenu.
        override fun onChanged() {
            invalidateMenu()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VoicemailRecorder.RecordingStateEvent) {
        Logger.debug(VVM, this, "onEvent", "RecordingEvent = %s", event.state)
        // -1: recording failed, 1: a recording is ready to attach
        when (event.state) {
            -1 -> {
                activity?.let { activity ->
                    DialogUtils.showMessage(activity, getString(R.string.record_fail), getString(R.string.record_fail_body))
                }
            }

            1 -> {
                recordingFile?.let { showRecording(it) }
                invalidateMenu()
            }

        }
    }

    /**
     * Registered in a property initializer so the launcher exists before the fragment starts. When
     * the grant succeeds the record dialog opens; when it fails a snackbar explains that the
     * microphone is disabled.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        PermissionUtils.registerFragmentPermissionLauncher(this) { granted: Boolean ->
            if (granted) {
                openRecordDialog();
            } else {
                ActivityFinder.showSnackbar(
                    context,
                    view, R.string.ftl_permission_microphone_disabled, Snackbar.LENGTH_LONG
                );
            }
    }


    /**
     * Search results arrive asynchronously after searchContacts. No results sets EMPTY, any
     * results set INITIAL_EMPTY, and with no search object at all the state is left unchanged. The
     * adapter is refreshed in every case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ContactsUpdatedEvent) {
        Logger.debug(VVM, this, "onEvent", "RecordingEvent = VvmSearchResultEvent")
        val size: Boolean? = searchResult?.getContacts()?.isEmpty()
        if (size == true) {
            emptySearch.setState(SearchItemStateView.State.EMPTY)
        } else if (size == false) {
            emptySearch.setState(SearchItemStateView.State.INITIAL_EMPTY)
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * Skips events while a non-CREATE screen has no loaded voicemail. A sending event shows
     * progress. A finished event hides progress, then either shows a toast and closes the screen,
     * or shows a non-cancelable failure dialog whose retry button calls sendVoicemail again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VvmServiceManager.OutgoingVoicemailEvent) {
        if (!(voicemail == null && actionType != VMListFragment.VmActionType.CREATE)) {
            Logger.debug(VVM, this, "onEvent", "OutGoingVoiceMailEvent = %s", event.toString())
            if (event.isSending) {
                showLoading(R.string.sending)
            } else {
                if (isLoading()) {
                    hideLoading()
                }
                if (event.isSuccess) {
                    ToastHelper.makeErrorToastFromResource(context, R.string.send_success, Toast.LENGTH_SHORT)
                        .show()
                    finishActivity()
                    return
                }
                (activity ?: return).apply {
                    AlertDialog.Builder(this).setTitle(R.string.send_fail).setMessage(R.string.send_fail_body)
                        .setNegativeButton(R.string.ok) { dialog, _ ->
                            dialog.dismiss()
                        }.setPositiveButton(R.string.try_again) { dialog: DialogInterface, i: Int ->
                            dialog.dismiss()
                            sendVoicemail()
                        }.create().apply {
                            setCancelable(false)
                            show()
                        }
                }
            }
        }
    }

    /**
     * Only the ForwardVoicemail key matters here; it is watched in onAttach and unwatched in
     * onDetach.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(configChangedEvent: ConfigChangedEvent) {
        if (configChangedEvent.hasKey("ForwardVoicemail")) {
            checkForwardService()
        }
    }

    /**
     * Pauses any playback first. A missing recording is sent as an empty path with length 0. A
     * 12500 ms recording is reported as 12 in telemetry. Forward requires a loaded voicemail and
     * passes a null invoker. Every other mode maps its action type to an invoker, and CREATE
     * passes a null voicemail.
     */
    private fun sendVoicemail() {
        if (VoicemailPlayer.getInstance().isPlaying()) {
            VoicemailPlayer.getInstance().pause()
        }
        // The getter is read once, so path, flag and length all describe the same file.
        val file = recordingFile
        val path = if (file == null) "" else file.absolutePath
        val hasRecording = file != null
        // duration is reported in seconds
        val length = if (file != null) VoicemailRecorder.getAudioDuration(file) / 1000 else 0

        if (actionType == VMListFragment.VmActionType.FORWARD) {
            if (voicemail == null) {
                return
            }
            val event = TelemetryEvent("vm_forward")
            event.addProperty("recording", hasRecording)
            event.addProperty("recording_length", length)
            TelemetryReporter.sendTelemetryEvent(event)
            JcfServiceManager.getInstance().getVoicemailServiceManager()
                .sendVoicemail(voicemail, binding.subject.text.toString(), path, invitees.items, null)
        } else {
            val invoker = when (actionType) {
                VMListFragment.VmActionType.CREATE -> VoicemailSendInvoker.Send
                VMListFragment.VmActionType.REPLY -> VoicemailSendInvoker.Reply
                else -> VoicemailSendInvoker.ReplyAll
            }
            JcfServiceManager.getInstance().getVoicemailServiceManager()
                .sendVoicemail(voicemail, binding.subject.text.toString(), path, invitees.items, invoker)
        }
    }

    /**
     * Prefers a resolved contact: anonymous contacts show the unknown-caller text, otherwise the
     * contact's display name. Without a contact it falls back to the voicemail's caller display
     * name, or the unknown-caller text when that name is empty.
     */
    private fun updateCallerName() {
        setViewVisible(callerName, true)

        val contact: Contact? = contactService?.getContact(voicemail);
        if (contact == null) {
            val name = VoicemailUtils.getCallerDisplayName(voicemail)
            if (TextUtils.isEmpty(name)) {
                callerName.setText(R.string.vvm_caller_unknown)
            } else {
                callerName.text = name
            }
        } else {
            if (presenceDelegate?.isAnonymous(contact) == true) {
                callerName.setText(R.string.vvm_caller_unknown)
            } else {
                callerName.text = contact.displayName
            }
        }
    }

    /**
     * Runs in onAttach before addListener, so vvmService is set by the time the listener is
     * registered.
     */
    private fun initServices() {
        val manager = JcfServiceManager.getInstance().getVoicemailServiceManager()
        vvmService = manager.getVoicemailListManager()
        searchResult = manager.getContactSearch()
        contactService = manager.getContactDelegate()
    }

    /**
     * A null or empty query shows the attachment switcher and hides the search views; any text
     * does the reverse. For example, typing "a" hides the switcher and shows the results list.
     */
    private fun updateEmptyState(query: String?) {
        val empty = TextUtils.isEmpty(query)
        ViewUtils.setVisibleOrGone(emptySearch, !empty)
        ViewUtils.setVisibleOrGone(emptyRecyclerLayout, !empty)
        ViewUtils.setVisibleOrGone(switcher, empty)
    }

    /**
     * Shown on the child fragment manager under RECORD_TAG so onResume can find and dismiss it
     * when recording is disabled.
     */
    private fun openRecordDialog() {
        val fragment = VmRecordFragment()
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, fragment.theme)
        fragment.show(childFragmentManager, RECORD_TAG)
    }

    /**
     * The switcher moves to its next child, the recording player; discardRecording moves back with
     * showPrevious.
     */
    private fun showRecording(file: File) {
        switcher.showNext()
        recordPlayer = LocalFilePlayer.create(view, file)
        recordPlayer?.refresh()
        recordPlayer?.onStart()
    }

    /**
     * Applies only to forward mode. The config defaults to "TRUE", and toBoolean accepts only
     * "true" in any letter case, so any other value shows a non-cancelable dialog whose OK button
     * closes the screen.
     */
    private fun checkForwardService() {
        if (actionType != VMListFragment.VmActionType.FORWARD) {
            return
        }

        (activity ?: return).apply {
            if (!JcfServiceManager.getInstance().getConfigManager().getConfig("ForwardVoicemail", "TRUE").toBoolean()) {
                AlertDialog.Builder(this).setTitle(getString(R.string.service_disabled))
                    .setMessage(getString(R.string.forward_voicemail_disable_dialog_content))
                    .setPositiveButton(R.string.ok) { _, _ ->
                        finishActivity()
                    }.setCancelable(false).create().show()
            }
        }
    }

    /**
     * Treats a missing or zero-byte file as no recording, so a recorder that created but never
     * wrote the file leaves send disabled outside forward mode.
     */
    private val recordingFile: File?
        get() {
            val file = VoicemailRecorder.getInstance().file
            return if (!file.exists() || file.length() == 0L) {
                null
            } else file
        }

    /**
     * The original subject goes through stripReplyPrefix, then into the forward or reply prefix
     * format string. It is only called from loadVoicemail, which never runs this for CREATE.
     */
    private fun buildSubject(): String {

        val subContent: String? = VoicemailUtils.stripReplyPrefix(voicemail?.subject)

        return if (actionType == VMListFragment.VmActionType.FORWARD) {
            getString(R.string.forward_prefix, subContent)
        } else {
            getString(R.string.reply_prefix, subContent)
        }
    }

    /**
     * Runs only on a fresh start, not on restore. REPLY adds the caller at the sender's address.
     * REPLY_ALL adds the sender when it is not the current user, then each recipient. FORWARD and
     * CREATE start with no recipients.
     */
    private fun initRecipients() {

        val curVoicemail = voicemail ?: return


        // Initialize chip
        when (actionType) {
            VMListFragment.VmActionType.REPLY -> {
                invitees.addIfAbsent(
                    VMContact(
                        curVoicemail.callerName, curVoicemail.senderInfo.smtpAddress
                    )
                )
            }

            VMListFragment.VmActionType.REPLY_ALL -> {
                if (curVoicemail.senderInfo != null && !curVoicemail.senderInfo.isUser) {
                    invitees.addIfAbsent(
                        VMContact(
                            curVoicemail.senderInfo.displayName, curVoicemail.senderInfo.smtpAddress
                        )
                    )
                    Logger.debug(
                        VVM,
                        this,
                        "initChipVMContacts",
                        "vvm address",
                        curVoicemail.senderInfo.smtpAddress
                    )
                }

                // Without a recipient list, only the sender is kept.
                val recipients = curVoicemail.recipients ?: return;

                for (i in 0 until recipients.size()) {
                    val contact = curVoicemail.recipients[i.toInt()]

                    Logger.debug(VVM,
                        this,
                        "initChipVMContacts",
                        "vvm recipients size,address",
                        curVoicemail.recipients.size(),
                        contact.smtpAddress
                    )
                    // Non-user recipients are added; an entry matching the current user is
                    // removed, so the user is not left among the recipients.
                    if (!contact.isUser) {
                        invitees.addIfAbsent(
                            VMContact(
                                contact.displayName, contact.smtpAddress
                            )
                        )
                    } else {
                        invitees.remove(VMContact(contact.displayName, contact.smtpAddress))
                    }
                }
            }

            else -> {}

        }
    }

    /**
     * Caches views from the binding and routes both attachment buttons to onClick, which tells
     * them apart by id.
     */
    private fun bindViews(binding: ActionFragmentBinding) {
        callerName = binding.callerName
        editTextView = binding.chipEditText
        emptyRecyclerLayout = binding.recyclerView
        emptySearch = binding.emptySearch.root
        addAttachBtn = binding.vmAttachedBtn
        switcher = binding.vmAttachedSwitcher
        attachRemoveButton = binding.vmAttachedRemove
        vmForwardBody = binding.vmForwardBody

        addAttachBtn.setOnClickListener(this)
        attachRemoveButton.setOnClickListener(this)
    }

    /**
     * Looks up the voicemail named by the VM_UniqueIdentifier argument; if none is found the
     * activity is finished. finishActivity does not return from this method, so the subject line
     * is still set afterwards. The forward body and its server player exist only in forward mode.
     */
    private fun loadVoicemail() {
        if (VMListFragment.VmActionType.CREATE == actionType) {
            return
        }

        val identifier = requireArguments().getString("VM_UniqueIdentifier");
        voicemail = vvmService?.findVoicemail(identifier)

        val message: Voicemail? = voicemail;
        val isForward = VMListFragment.VmActionType.FORWARD == actionType
        ViewUtils.setVisibleOrGone(vmForwardBody, isForward)

        if (message == null) {
            finishActivity()
        } else {
            if (VMListFragment.VmActionType.FORWARD == actionType) {
                forwardPlayer = ServerVoicemailPlayer.create(vmForwardBody, message);
                forwardPlayer?.refresh();
                updateCallerName();
            } else {
                ViewUtils.setVisibleOrGone(vmForwardBody, false)
            }
        }

        binding.subject.setText(buildSubject())
    }

    private fun finishActivity() {
        activity?.finish()
    }

    /**
     * Flips the switcher back to the attach button, stops the player and deletes the temp files,
     * so recordingFile becomes null and the menu refresh disables send outside forward mode.
     */
    private fun discardRecording() {
        switcher.showPrevious()
        recordPlayer?.reset()
        recordPlayer?.onStop()
        VoicemailRecorder.getInstance().deleteTempFiles()
        invalidateMenu()
    }

    /**
     * A failed registration with the voicemail list service closes the screen.
     */
    override fun onRegisterResult(result: Boolean, error: VoicemailError) {
        if (!result) {
            finishActivity()
        }
    }

    /**
     * Closes the screen once the target voicemail is missing from the list, is flagged deleted, or
     * was never loaded. CREATE has no target, so it ignores changes.
     */
    override fun onVoicemailChanged() {
        if (actionType == VMListFragment.VmActionType.CREATE)
            return

        val curVoicemail = voicemail


        if (curVoicemail != null) {
            val isNotExists = vvmService?.findVoicemail(curVoicemail.uniqueIdentifier) == null
            if (isNotExists || curVoicemail.deleted) {
                finishActivity()
            }
        } else {
            finishActivity()
        }
    }

    override fun onServiceStopped() {}
    /**
     * For non-empty text, the old results are cleared and the adapter refreshed so stale rows
     * vanish. A new search then starts and the state shows SEARCHING until ContactsUpdatedEvent
     * arrives. Empty text only toggles the views.
     */
    override fun onQueryTextChanged(query: CharSequence?) {
        updateEmptyState(query as String?)
        if (!TextUtils.isEmpty(query)) {
            searchResult?.clearContacts()
            //noinspection NotifyDataSetChanged
            adapter?.notifyDataSetChanged()
            searchResult?.searchContacts(query as String)

            // No data yet, replace empty view with SEARCHING state
            emptySearch.setState(SearchItemStateView.State.SEARCHING)
            adapter?.setQueryText(query as String)
        }
    }

    /**
     * Called by the host. It closes at once when there is no recording, or when the attach button
     * is still visible. Otherwise a non-cancelable dialog asks before the recording is abandoned.
     */
    fun onBackPressed() {
        recordingFile ?: return finishActivity()
        if (ViewUtils.isVisible(addAttachBtn)) {
            return finishActivity()
        }

        val context = activity ?: return;

        AlertDialog.Builder(context)
            .setTitle(R.string.vm_back_title)
            .setMessage(R.string.vm_action_back)
            .setPositiveButton(R.string.ok) { _, _ -> finishActivity() }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .create().apply {
                setCancelable(false)
                show()
            }

    }

    /**
     * Removing a chip removes its contact from invitees; chips whose data is not a VmContactItem
     * are ignored.
     */
    override fun onChipRemoved(chip: ChipItem) {
        if (chip.data is VmContactItem) {
            val contact = (chip.data as VmContactItem).getContact()
            invitees.remove(contact)
        }
    }

    /**
     * Services are fetched before the listener is added, because addListener goes through
     * vvmService. The bus, listener and config watch registered here are each undone in onDetach.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        initServices()

        /*
         * register to get notified about the new voice mails, update or delete
         * anything related to voice mails
         */
        val bus = EventBus.getDefault();
        bus.register(this)
        /*
         * register to get notified about the current voice mail update or
         * delete
         */
        vvmService?.addListener(this)
        JcfServiceManager.getInstance().getConfigManager().watchConfig("ForwardVoicemail")
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.vm_attached_btn -> onAttachClicked()
            R.id.vm_attached_remove -> discardRecording()
        }
    }

    /**
     * Opens the record dialog directly when audio permissions are held; otherwise it asks first
     * through permissionLauncher.
     */
    private fun onAttachClicked() {
        val permissions = PermissionUtils.AUDIO_PERMISSIONS
        if (PermissionUtils.fragmentHasPermissions(this, *permissions)) {
            openRecordDialog()
        } else {
            permissionLauncher.launch(permissions)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.forward_voicemail_menu, menu);
    }

    /**
     * Binds the views here so the lateinit view fields are set before onViewCreated uses them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ActionFragmentBinding.inflate(inflater, container, false);
        bindViews(binding)
        return binding.root;
    }

    /**
     * Temp recording files are kept when state was saved, so a recreated fragment can restore the
     * recording; otherwise leaving the screen deletes them.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!stateSaved) {
            VoicemailRecorder.getInstance().deleteTempFiles()
        }
    }

    /**
     * Undoes the search callback and observer registered in onViewCreated, so a recreated view
     * does not register them twice.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        searchResult?.unregisterCallback()
        searchResult?.clearContacts()
        invitees.unregisterObserver(inviteeListener)
    }

    override fun onDetach() {
        super.onDetach()
        val bus = EventBus.getDefault();
        bus.unregister(this)
        vvmService?.removeListener(this)
        JcfServiceManager.getInstance().getConfigManager().unwatchConfig("ForwardVoicemail")
    }

    /**
     * The forward_voicemail item is the send action for all modes, not only forward.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.forward_voicemail) {
            Logger.info(VVM,
                "VMActionFragment",
                "onOptionsItemSelected#forwardVoicemail",
                "[Jabber].[UI_ACTION].[CLICK]"
            )
            sendVoicemail()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Forward needs at least one invitee. The other modes also need a non-empty recording shown in
     * the switcher. For example, a reply with one recipient but no recording stays disabled.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val send: MenuItem? = menu.findItem(R.id.forward_voicemail)
        if (send != null) {
            if (actionType == VMListFragment.VmActionType.FORWARD) {
                send.isEnabled = !invitees.isEmpty()
            } else {
                send.isEnabled = !invitees.isEmpty() && recordingFile != null && !ViewUtils.isVisible(
                    addAttachBtn
                )
            }
        }
    }

    /**
     * Re-checked on every resume. A setting that disables recording greys out the attach button
     * and closes any open record dialog. The forward-service check also runs again here.
     */
    override fun onResume() {
        super.onResume()

        val configSettings = JcfServiceManager.getInstance().getConfigManager()
        val disabled = configSettings.getSettingsDelegate().isRecordingDisabled()
        if (disabled) {
            addAttachBtn.isEnabled = false
            val df = childFragmentManager.findFragmentByTag(RECORD_TAG) as VmRecordFragment?
            df?.dismiss()
        } else {
            addAttachBtn.isEnabled = true
        }

        checkForwardService()

    }

    /**
     * Sets the flag that tells onDestroy to keep the recording, then stores the invitee list for
     * onViewCreated to restore.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        forwardPlayer?.refresh()
        recordPlayer?.refresh()
        super.onSaveInstanceState(outState)
        stateSaved = true
        outState.putSerializable(INVITE_KEY, invitees.items)
    }

    /**
     * Clears the saved flag, since a fragment that starts again is no longer going through a
     * save-and-destroy cycle.
     */
    override fun onStart() {
        super.onStart()
        stateSaved = false
        forwardPlayer?.onStart()
        recordPlayer?.onStart()
    }

    /**
     * Stops the shared VoicemailPlayer instance as well as this screen's two players.
     */
    override fun onStop() {
        super.onStop()
        VoicemailPlayer.getInstance().stop()
        forwardPlayer?.onStop()
        recordPlayer?.onStop()
    }

    /**
     * The action type is required: the forced unwrap throws if the argument is missing or of
     * another type. loadVoicemail needs binding and vvmService, which onCreateView and onAttach
     * have already set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        val args = requireArguments()
        actionType = (if (SdkLevels.isAtLeastTiramisu) {
            args.getSerializable(
                "KEY_VM_ACTION_TYPE", VMListFragment.VmActionType::class.java
            )
        } else {
            @Suppress("DEPRECATION") val type = args.getSerializable("KEY_VM_ACTION_TYPE")
            type as? VMListFragment.VmActionType
        })!!
        loadVoicemail()
        editTextView.setOnQueryTextListener(this)
        editTextView.setOnChipChangeListener(this)

        val list = searchResult?.getContacts()

        // No adapter is created without a search object and its list, so the results list stays
        // empty.
        adapter = if (searchResult == null || list == null) null else InviteeAdapter(list, invitees)

        emptyRecyclerLayout.recyclerView.layoutManager = LinearLayoutManager(context)
        emptyRecyclerLayout.recyclerView.attachScrollListener()
        emptyRecyclerLayout.recyclerView.adapter = adapter
        updateEmptyState(null)
        searchResult?.registerCallback()
        // Registered before the invitees are restored or built below.
        invitees.registerObserver(inviteeListener)
        // Restore path: re-shows a surviving recording and reloads the saved invitees. The forced
        // unwrap throws if INVITE_KEY is missing.
        if (null != savedInstanceState) {
            if (null != recordingFile) {
                switcher.showNext()
                recordPlayer = LocalFilePlayer.create(this.view, recordingFile);
                recordPlayer?.refresh()
            }
            val list: ArrayList<*>? =
                if (SdkLevels.isAtLeastTiramisu) savedInstanceState.getSerializable(
                    INVITE_KEY,
                    ArrayList::class.java
                ) else {
                    @Suppress("DEPRECATION") val saved = savedInstanceState.getSerializable(INVITE_KEY)
                    saved as? ArrayList<*>
                }

            invitees.addAll(list!! as ArrayList<VMContact>)
        } else {
            initRecipients()
            // On a fresh start, leftover temp files are deleted so an earlier recording is not
            // mistaken for this one.
            VoicemailRecorder.getInstance().deleteTempFiles()
        }
    }

    /**
     * Shows the search object's own contact list. Rows for contacts already invited are greyed and
     * not clickable.
     */
    private class InviteeAdapter(private val voicemailList: MutableList<VMContact>, private val invitees: DuplicateContactFilter) : RecyclerView.Adapter<ContactViewHolder>() {
        private var queryText: String = ""

        override fun getItemCount(): Int {
            return voicemailList.size
        }

        override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
            val voicemailContact = voicemailList[position]
            val contains = invitees.contains(voicemailContact)
            holder.bind(voicemailContact.displayName, queryText, contains)
            // The click handler uses the position captured at bind time.
            holder.itemView.setOnClickListener { view: View? ->
                onInviteeClicked(
                    position
                )
            }
            holder.itemView.isEnabled = !contains
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.vvm_search_contact_item, parent, false)
            return ContactViewHolder(view)
        }

        fun setQueryText(query: String) {
            queryText = query
        }

        /**
         * Adds the picked contact, then clears the shared results list so the list empties after
         * every pick.
         */
        fun onInviteeClicked(position: Int) {
            invitees.addIfAbsent(voicemailList[position])
            voicemailList.clear()
            notifyDataSetChanged()
        }

    }

    /**
     * Bolds the part of the name that matches the query and greys names that are already invited.
     */
    private class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val displayName: TextView = ViewUtils.requireViewById(itemView, R.id.display_name) as TextView
        fun bind(name: String, highlight: String, disable: Boolean) {
            displayName.text = JabberUtils.highlightMatch(name, highlight, StyleSpan(Typeface.BOLD))
            if (disable) {
                displayName.setTextColor(this.getColor(R.color.vvm_search_disable))
            } else {
                displayName.setTextColor(this.getColor(R.color.black))
            }
        }
    }


    companion object {
        private const val INVITE_KEY = "INVITE_KEY"

        private const val RECORD_TAG = "record"

        /**
         * Fills the two argument keys read back in onViewCreated and loadVoicemail.
         */
        fun newInstance(vmIdentifier: String, vmActionType: VMListFragment.VmActionType): VMActionFragment {
            val vmActionFragment = VMActionFragment()
            val bundle = Bundle()
            bundle.putString("VM_UniqueIdentifier", vmIdentifier)
            bundle.putSerializable("KEY_VM_ACTION_TYPE", vmActionType)
            vmActionFragment.arguments = bundle
            return vmActionFragment
        }
    }
}
