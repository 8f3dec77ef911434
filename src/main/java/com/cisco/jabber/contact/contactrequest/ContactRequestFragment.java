/*
 * Shows incoming presence subscription requests as a list in which each row can be accepted,
 * denied, or accepted after adding the requester as a contact. Requests are loaded from the
 * presence notifier on creation. They are merged in again on start, on each new subscription
 * request and on launches from a notification. A decided row stays in the list and shows a result
 * banner in place of its buttons. While started, the fragment listens for photo and request
 * events, and hands photo and presence changes to AdapterPayloadDispatcher keyed by contact uri.
 * The contact picked for accept-and-add survives recreation through the saved state.
 */
package com.cisco.jabber.contact.contactrequest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.ToolbarFragment;
import com.cisco.jabber.contact.PresenceWatcher;
import com.cisco.jabber.contact.contactsearch.AddContactActivity;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.ContactDelegate;
import com.cisco.jabber.service.contact.delegate.ContactPhotoManager;
import com.cisco.jabber.system.widgets.AvatarLayout;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.ContactUtils;
import com.cisco.jabber.widget.update.ContactFinder;

import java.util.ArrayList;
import java.util.List;

import app.compat.ViewUtils;
import app.notification.NotificationHelper;
import app.presence2.ContactPresenceListener;
import app.presence2.SubscriptionRequestDelegate;
import app.presence2.SubscriptionRequestListener;
import com.cisco.jabber.service.contact.delegate.ContactPhotoListener;
import com.cisco.jabber.widget.update.AdapterPayloadDispatcher;

public class ContactRequestFragment extends ToolbarFragment
    implements ContactPhotoListener
             , SubscriptionRequestListener
             , ContactPresenceListener
{
    /**
     * State of one row. accepted is set for both accepted and denied rows, so it only means a
     * decision was made; the three result fields then describe the banner.
     */
    public static class RequestItem
    {
        public String uri;
        private boolean accepted;

        private String resultMessage;
        @DrawableRes
        private int backgroundRes;
        @DrawableRes
        private int iconRes;
    }

    class RequestViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private AvatarLayout avatar;
        private TextView nameText;
        private TextView statusText;

        private ConstraintLayout resultLayout;
        private ImageView resultIcon;
        private TextView resultText;

        private LinearLayout actionLayout;
        private Button acceptButton;
        private Button denyButton;
        private Button acceptAndAddButton;
        private RequestItem item;

        public RequestViewHolder(View itemView)
        {
            super(itemView);
            avatar = ViewUtils.findView(itemView, R.id.contact_request_contact_img);
            nameText = ViewUtils.findView(itemView, R.id.contact_request_contact_name);
            statusText = ViewUtils.findView(itemView, R.id.contact_request_contact_status_text);
            resultLayout = ViewUtils.findView(itemView, R.id.contact_request_action_result_rl);
            resultIcon = ViewUtils.findView(itemView, R.id.contact_request_action_result_icon);
            resultText = ViewUtils.findView(itemView, R.id.contact_request_action_result_text);
            actionLayout = ViewUtils.findView(itemView, R.id.contact_request_action_ll);
            acceptButton = ViewUtils.findView(itemView, R.id.contact_request_bt_accept);
            denyButton = ViewUtils.findView(itemView, R.id.contact_request_bt_deny);
            acceptAndAddButton = ViewUtils.findView(itemView, R.id.contact_request_bt_accept_and_add);

            avatar.setOnClickListener(this);
            acceptButton.setOnClickListener(this);
            acceptAndAddButton.setOnClickListener(this);
            denyButton.setOnClickListener(this);
        }

        /**
         * Resolves the contact from the uri on each bind, so the name and status follow the
         * current contact data.
         */
        private void bind(RequestItem item)
        {
            this.item = item;

            String jid = item.uri;
            Contact contact = contactLookup.findOrCreateContact(jid);
            avatar.loadAvatar(ContactRequestFragment.this, contact);
            nameText.setText(contact.getDisplayName());
            // With presence off, the avatar's indicator is INVISIBLE and keeps its space, while
            // the status line is GONE.
            if (ContactUtils.isPresenceEnabled())
            {
                avatar.updatePresenceVisibility(contact, View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(ContactUtils.getStatusText(getActivity(), contact));
            }
            else
            {
                avatar.updatePresenceVisibility(contact, View.INVISIBLE);
                statusText.setVisibility(View.GONE);
            }

            if (item.accepted)
            {
                actionLayout.setVisibility(View.GONE);
                resultLayout.setVisibility(View.VISIBLE);
                resultLayout.setBackgroundResource(item.backgroundRes);
                resultIcon.setImageResource(item.iconRes);
                resultText.setText(item.resultMessage);
            }
            else
            {
                resultLayout.setVisibility(View.GONE);
                actionLayout.setVisibility(View.VISIBLE);
            }

            // Accept-and-add is offered only when the requester is not already a contact.
            if (com.cisco.jabber.contact.ContactUtils.hasContactForUri(item.uri))
            {
                acceptAndAddButton.setVisibility(View.GONE);
            }
            else
            {
                acceptAndAddButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View view)
        {
            RequestItem item = this.item;

            // Every click, including the avatar's profile link, is ignored when the connection
            // check reports no connection.
            if (ChatUtils.checkNotConnectedAndToast(getActivity()))
            {
                return;
            }

            Contact contact = contactLookup.findOrCreateContact(item.uri);

            switch (view.getId())
            {
                case R.id.contact_request_contact_img:
                    com.cisco.jabber.contact.ContactUtils.openProfile(getActivity(), contact);
                    break;
                // Marks the row as decided; the banner is drawn the next time the list is
                // refreshed, such as from onRequestResolved.
                case R.id.contact_request_bt_accept:
                    requestRepository.allowRequest(contact);
                    item.accepted = true;
                    item.iconRes = R.drawable.ic_contact_request_accepted;
                    item.backgroundRes = R.drawable.contact_request_accepted_background;
                    item.resultMessage = getActivity().getString(R.string.contact_request_accepted);
                    break;
                case R.id.contact_request_bt_accept_and_add:
                    // The contact is remembered so onAddContactResult knows which request to allow
                    // once the add screen returns.
                    pendingContact = contact;
                    resultLauncher.launch(AddContactActivity.createIntent(requireContext(), contact.getUri()));
                    break;
                case R.id.contact_request_bt_deny:
                    requestRepository.denyRequest(contact);
                    // A denial also sets accepted, but with the declined icon, background and
                    // text.
                    item.accepted = true;
                    item.iconRes = R.drawable.ic_contact_request_declined;
                    item.backgroundRes = R.drawable.contact_request_declined_background;
                    item.resultMessage = getActivity().getString(R.string.contact_request_declined);
                    break;
                default:
                    break;
            }
        }
    }

    class ContactAdapter extends RecyclerView.Adapter<RequestViewHolder>
        implements ContactFinder
    {
        @Override
        public RequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = ViewUtils.inflateLayout(R.layout.item_contact_conactrequest, parent, false);
            return new RequestViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RequestViewHolder holder, int position)
        {
            RequestItem item = getItem(position);
            holder.bind(item);
        }

        @Override
        public int getItemCount()
        {
            return requests.size();
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Lets the payload dispatcher map a row position to its contact.
         */
        @Override
        public Contact getContact(int position)
        {
            final String address = getItem(position).uri;
            return contactLookup.findOrCreateContact(address);
        }

        public RequestItem getItem(int pos)
        {
            return requests.get(pos);
        }
    }

    private final List<RequestItem> requests = new ArrayList<>();
    private final ActivityResultLauncher<Intent> resultLauncher =
        registerActivityResult(this::onAddContactResult);
    /**
     * Watches presence for the rows on screen; it receives the list in onViewCreated, is
     * rescheduled on every list refresh and is stopped in onStop.
     */
    private final PresenceWatcher impressionLogger = new PresenceWatcher("ContactRequestFragment", true, this);

    /**
     * Appends only uris not yet listed, so repeated syncs keep existing rows and their decided
     * state; the lookup is a linear scan by exact uri.
     */
    private void addRequest(String uri)
    {
        RequestItem existingRequest = findRequest(uri);
        if (existingRequest == null)
        {
            RequestItem request = new RequestItem();
            request.uri = uri;
            request.accepted = false;
            requests.add(request);
        }
    }

    private RequestItem findRequest(String uri)
    {
        for (RequestItem request : requests)
        {
            if (request.uri.equals(uri))
            {
                return request;
            }
        }

        return null;
    }

    /**
     * Unlike syncRequests, this drops every row, decided ones included, before reloading; it runs
     * only from onCreate.
     */
    private void loadRequests()
    {
        requests.clear();

        if (requestRepository != null)
        {
            for (String uri : requestRepository.getPendingRequests())
            {
                RequestItem request = new RequestItem();
                request.uri = uri;
                request.accepted = false;
                requests.add(request);
            }
        }
    }

    /**
     * Only RESULT_OK allows the request; a cancelled add leaves it pending and the row's buttons
     * visible. pendingContact comes from the accept-and-add click or from the saved state.
     */
    private void onAddContactResult(ActivityResult result)
    {
        if (result.getResultCode() == Activity.RESULT_OK)
        {
            requestRepository.allowRequest(pendingContact);

            RequestItem request = findRequest(pendingContact.getUri());
            if (request != null)
            {
                request.accepted = true;
                request.iconRes = R.drawable.ic_contact_request_accepted;
                request.backgroundRes = R.drawable.contact_request_accepted_background;
                request.resultMessage = getActivity().getString(R.string.contact_request_accepted_and_added);

                refreshList();
            }
        }
    }

    /**
     * Does nothing before the view exists, because the adapter is created in onViewCreated.
     */
    private void refreshList()
    {
        if (adapter != null)
        {
            impressionLogger.scheduleWatchRefresh();
            adapter.notifyDataSetChanged();
        }
    }

    private ContactAdapter adapter;
    private RecyclerView recyclerView;
    private SubscriptionRequestDelegate requestRepository;
    private ContactPhotoManager contactDelegate;
    private ContactDelegate contactLookup;
    /**
     * True while the list is dragged or settling; photo updates are dropped during that time.
     */
    private boolean scrolling;
    private Contact pendingContact;

    public ContactRequestFragment()
    {
        super();
    }

    private void initServices()
    {
        JcfServiceManager serviceManager = JcfServiceManager.getInstance();
        requestRepository = serviceManager.getPresenceService().getPresenceNotifier();
        contactDelegate = serviceManager.getContactManager().getContactPhotoManager();
        contactLookup = serviceManager.getContactManager().getContactDelegate();
    }

    private void syncRequests()
    {
        if (requestRepository != null)
        {
            for (String uri : requestRepository.getPendingRequests())
            {
                addRequest(uri);
            }
        }
    }

    @Override
    public void onPhotoRetrieved(String contactUri, String photoFile)
    {
        // Photos that arrive during a scroll are skipped, not queued.
        if (scrolling)
        {
            return;
        }
        AdapterPayloadDispatcher.notifyPhoto(recyclerView, adapter, contactUri, photoFile);
    }

    @Override
    public void onRequestResolved(Contact contact)
    {
        refreshList();
    }

    @Override
    public void onSubscriptionRequested(Contact contact)
    {
        // Adds a row unless the uri is already listed, then redraws the list.
        if (contact != null)
        {
            addRequest(contact.getUri());
            refreshList();
        }
    }

    @Override
    public void onContactPresenceChanged(Contact contact)
    {
        if (contact != null)
        {
            AdapterPayloadDispatcher.notifyPresence(recyclerView, adapter, contact.getUri());
        }
    }

    @Override
    public void onPendingCountChanged(int count)
    {
    }

    // Adds the pending requests when launched from a notification.
    public void handleLaunchIntent(Intent intent)
    {
        // Only intents that carry the notification flag set to true trigger a sync.
        if (intent != null && intent.getBooleanExtra("LAUNCH_FROM_NOTIFICATION", false))
        {
            syncRequests();
        }
    }

    /**
     * Fragment lifecycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initServices();
        // Restores the contact for an add screen that was open when the fragment was recreated, so
        // its result can still be matched.
        if (savedInstanceState != null && savedInstanceState.getString("pendingContactUri") != null)
        {
            pendingContact = contactLookup.findOrCreateContact(savedInstanceState.getString("pendingContactUri"));
        }
        loadRequests();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingContact != null)
        {
            outState.putString("pendingContactUri", pendingContact.getUri());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_contact_contactrequest, container, false);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Listeners are registered before the sync, so a request that arrives in between is either
        // fetched by the sync or delivered to the listener; onStop removes them.
        contactDelegate.addPhotoListener(this);
        requestRepository.addListener(this);

        syncRequests();
        refreshList();
        NotificationHelper.cancelNotification(1004);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Stops presence watching and removes both listeners added in onStart.
        impressionLogger.stopWatchAll();
        contactDelegate.removePhotoListener(this);
        requestRepository.removeListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        final Toolbar toolbar = ViewUtils.findView(view, R.id.tool_bar);
        getBaseActivity().setSupportActionBar(toolbar);
        recyclerView = ViewUtils.findView(view, R.id.contact_request_list_lv);
        // The adapter reads the requests list directly, and onCreate has already filled it.
        recyclerView.setAdapter(adapter = new ContactAdapter());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                // Any state other than idle counts as scrolling.
                scrolling = !(newState == RecyclerView.SCROLL_STATE_IDLE);
            }
        });
        impressionLogger.setRecyclerView(recyclerView);
    }
}
