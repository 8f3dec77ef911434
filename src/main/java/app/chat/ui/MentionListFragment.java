/*
 * Lists a chat room's participants so the user can pick one to mention, then returns the chosen
 * contact's URI to the host activity as RESULT_OK and finishes it. The conversation is looked up
 * from the id in the arguments. The adapter is built from its room info once the view exists, and
 * the room's refresh callback rebuilds the list. Presence and photo callbacks are forwarded to the
 * rows through the shared dispatcher. If the picked contact has no display name yet, a progress
 * dialog is shown and the fragment waits up to five seconds for the directory name.
 */
package app.chat.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.chatroom.ChatRoomViewModel;
import app.presence2.ContactPresenceListener;
import app.startup.BaseFragment;
import app.startup.DialogUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.PresenceWatcher;
import com.cisco.jabber.contact.buddylist.EmptyRecycleView;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.MentionSpanUtils;

import com.cisco.jabber.service.contact.delegate.ContactPhotoListener;
import app.contacts.ContactObserver;

import java.util.List;

import ui.SkipDisabledDividerItemDecoration;

import com.cisco.jabber.widget.update.AdapterPayloadDispatcher;

public class MentionListFragment extends BaseFragment implements View.OnClickListener,
        ChatRoomViewModel.RefreshListener, ContactPhotoListener, ContactPresenceListener {
    private ContactListAdapter adapter;
    private PresenceWatcher contactListHelper;
    private com.cisco.jabber.service.contact.delegate.ContactPhotoManager contactDelegate;
    private com.cisco.jabber.service.im.IMConversation imService;
    private Dialog progressDialog;
    /**
     * Non-null only while waiting for a clicked contact's directory display name.
     */
    private ContactObserver displayNameObserver;
    private EmptyRecycleView contactRecycler;
    public MentionListFragment(){
        // The presence watcher gets this fragment as its listener; its RecyclerView is attached in
        // onViewCreated.
        contactListHelper = new PresenceWatcher("MentionListFragment", true, this);
    }

    private void startObservingContact(final Contact contact){
        if(contact == null){
            return;
        }
        // Releasing the previous observer first keeps at most one contact watched at a time.
        stopObservingContact();
        Logger.log(Logger.LoggerModule.IM, this, "MentionList::addObserver",
                null);
        if (null == displayNameObserver) {
            displayNameObserver = new ContactObserver(contact) {
                @Override
                public void OnDisplayNameFromDirectoryChanged() {
                    dismissProgress();
                    finishWithMention(contact);
                }
            };
        }
    }
    private void dismissProgress(){
        // Dismisses only while the dialog is showing and the host activity is alive, because this
        // also runs from delayed callbacks that may arrive after the activity has started
        // finishing.
        if(progressDialog != null && progressDialog.isShowing() && getActivity() != null &&
                !getActivity().isFinishing() && !getActivity().isDestroyed()){
            progressDialog.dismiss();
        }
    }
    private void onContactItemClicked(View view){
        ContactViewHolder holder = (ContactViewHolder) contactRecycler.getChildViewHolder(view);

        if(holder == null){
            return;
        }
        // -1 is RecyclerView.NO_POSITION, seen when the row was removed or a layout is pending.
        // The upper bound guards against a list shrunk by a refresh.
        int index = holder.getAdapterPosition();
        if(index == -1 || index >= adapter.getItemCount()){
            return;
        }
        Contact contact = holder.getContact();
        if(contact != null){
            // An empty display name means waiting for the directory name behind a progress dialog;
            // otherwise the mention is returned at once.
            if(TextUtils.isEmpty(MentionSpanUtils.getContactDisplayName(contact))){
                startObservingContact(contact);
                showProgressDialog();
            } else{
                finishWithMention(contact);
            }
        }
    }

    private void stopObservingContact(){
        if (null != displayNameObserver) {
            Logger.log(Logger.LoggerModule.IM, this, "MentionList::removeObserver", null);
            displayNameObserver.release();
            displayNameObserver = null;
        }
    }

    private void finishWithMention(final Contact contact){
        // Stop observing first so the observer cannot call back into this after the activity
        // finishes.
        stopObservingContact();
        Intent intent = new Intent();
        // Same key as the argument read in onCreate, but here it carries the chosen contact's URI.
        intent.putExtra("KEY_MENTION_CONVERSATION_ID", contact.getUri());
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    private void showProgressDialog(){
        if (progressDialog != null) {
            // An existing dialog is reused instead of creating a second one.
            progressDialog.show();
        } else {
            progressDialog = DialogUtils.showLoadingDialog(getContext(), R.string.lable_vm_prepareing);
        }

        // Five-second timeout that stops waiting and hides the dialog, leaving the list open for
        // another pick. If the name arrives first, this still runs later but finds the observer
        // already null, and dismissProgress skips a dialog that is not showing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopObservingContact();
                dismissProgress();
            }
        }, 5000);
    }

    @Override
    public void refresh(){
        // Room-info callback registered in onViewCreated. The rebuilt list is diffed into the
        // adapter, then presence watching is rescheduled for the updated rows.
        contactRecycler.setVisibility(View.VISIBLE);
        List<Contact> contacts = adapter.buildContactList();
        adapter.updateContacts(contacts);
        contactListHelper.scheduleWatchRefresh();
    }
    @Override
    public void onContactPresenceChanged(Contact contact) {
        if(contact == null){
            return;
        }
        // Forwards the change, keyed by the contact's URI, to the shared dispatcher.
        AdapterPayloadDispatcher.notifyPresence(contactRecycler, adapter, contact.getUri());
    }

    @Override
    public void onPhotoRetrieved(String uri, String presenceString) {
        AdapterPayloadDispatcher.notifyPhoto(contactRecycler, adapter, uri, presenceString);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            // The adapter passes this fragment as the click listener to each bound row, so item
            // container clicks arrive here.
            case R.id.contact_list_item_container:
                onContactItemClicked(view);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Requires arguments holding the conversation id. Later code checks for a null
        // conversation, in which case the adapter shows an empty list.
        String conversationId = getArguments().getString("KEY_MENTION_CONVERSATION_ID");
        imService = JcfServiceManager.getInstance().getImServiceManager().getConversation(conversationId);
        contactDelegate = JcfServiceManager.getInstance().getContactManager().getContactPhotoManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_mention_list, container, false);
        contactRecycler = (EmptyRecycleView) view.findViewById(R.id.mention_list);
        View emptyView = view.findViewById(R.id.empty_view);
        contactRecycler.addItemDecoration(new SkipDisabledDividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        contactRecycler.setEmptyView(emptyView);
        return view;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Drops any pending observer and detaches the room listener before room info is released,
        // so refresh stops reaching this fragment once its views are gone.
        stopObservingContact();
        if(imService != null){
            imService.getRoomInfo().clearRefreshListener();
            imService.releaseRoomInfo();
        }
    }
    @Override
    public void onResume(){
        super.onResume();
        if(imService != null){
            // Room info is requested on every resume; updates come back through the refresh
            // listener set in onViewCreated.
            imService.requestRoomInfo();
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // Paired with the removals in onStop, so photo and presence updates are handled only while
        // the fragment is started.
        contactDelegate.addPhotoListener(this);
        contactListHelper.scheduleWatchRefresh();
    }

    @Override
    public void onStop(){
        super.onStop();
        contactDelegate.removePhotoListener(this);
        contactListHelper.stopWatchAll();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // Created here because the adapter reads imService, set in onCreate, and builds its first
        // list immediately.
        adapter = new ContactListAdapter(this, imService);
        contactRecycler.setAdapter(adapter);
        contactListHelper.setRecyclerView(contactRecycler);

        if(imService != null){
            // Registers for room updates only after the adapter exists, since refresh uses it.
            imService.getRoomInfo().setRefreshListener(this);
        }
    }
}
