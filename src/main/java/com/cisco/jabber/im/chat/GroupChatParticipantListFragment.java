/*
 * Lists the display names of a group chat's participants in a RecyclerView built in code. The
 * hosting activity copies the conversation URI extra into the fragment's arguments under the same
 * key. onCreateView reads that URI, looks the conversation up through the service manager and
 * collects the names once. It hands the finished list to a simple adapter, so the screen shows the
 * participants as they were at view creation.
 */
package com.cisco.jabber.im.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversation;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipantVector;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.IMConversation;

import java.util.ArrayList;
import java.util.List;

import app.startup.BaseActivity;
import app.startup.BaseFragment;

/**
 * The participants of a group chat, by display name. The conversation is named by the
 * "conversation_uri" argument (or extra of GroupChatParticipantListActivity).
 */
public class GroupChatParticipantListFragment extends BaseFragment {
    private static final String KEY_CONVERSATION_URI = "conversation_uri";

    /** Shows the fragment on its own screen. */
    public static class GroupChatParticipantListActivity extends BaseActivity {
        @Override
        public void onMAMCreate(Bundle savedInstanceState) {
            super.onMAMCreate(savedInstanceState);
            // Only on a first start: after recreation the fragment manager restores the earlier
            // fragment, and replacing it again would discard it and build another.
            if (savedInstanceState == null) {
                GroupChatParticipantListFragment fragment = new GroupChatParticipantListFragment();
                Bundle args = new Bundle();
                args.putString(KEY_CONVERSATION_URI, getIntent().getStringExtra(KEY_CONVERSATION_URI));
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, fragment)
                        .commit();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(new NameAdapter(participantNames()));
        return list;
    }

    private List<String> participantNames() {
        List<String> names = new ArrayList<>();
        // No arguments or no URI yields an empty list, and so an empty screen, with no lookup at
        // all.
        String uri = getArguments() != null ? getArguments().getString(KEY_CONVERSATION_URI) : null;
        if (uri == null) {
            return names;
        }
        IMConversation conversation = JcfServiceManager.getInstance().getImServiceManager()
                .getInstantMessageManager().getOrCreateActiveConversation(uri);
        // Each link of the chain may be null; any null stops the walk and leaves names empty.
        InstantMessageConversation instance = conversation != null ? conversation.getConversationInstance() : null;
        InstantMessageParticipantVector participants = instance != null ? instance.getAllParticipants() : null;
        if (participants != null) {
            for (int i = 0; i < participants.size(); i++) {
                Contact contact = participants.get(i).getContact();
                // Participants without a contact are skipped, so the row count can be lower than
                // participants.size().
                if (contact != null) {
                    names.add(contact.getDisplayName());
                }
            }
        }
        return names;
    }

    /**
     * Binds one name per row into the platform's simple_list_item_1 layout, whose text1 view
     * receives the name; the list is fixed when the adapter is made.
     */
    private static final class NameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<String> names;

        NameAdapter(List<String> names) {
            this.names = names;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough to
            // wrap the row.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(names.get(position));
        }

        @Override
        public int getItemCount() {
            return names.size();
        }
    }
}
