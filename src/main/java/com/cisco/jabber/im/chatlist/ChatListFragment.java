/*
 * Shows the InstantMessageManager's conversations in a RecyclerView, with the most recent activity
 * first, and opens a chat on tap. The fragment listens to the manager only between onStart and
 * onStop. Every callback, whatever conversation it names, rebuilds the whole list through refresh,
 * which copies and reverses the manager's list before handing it to ChatAdapter. ChatViewHolder
 * fills a row and sends its click to openChat, which passes the chat's URI and type to navigate
 * along with HtmlMessagesFragment and ChatActivity.
 */
package com.cisco.jabber.im.chatlist;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseFragment;
import com.cisco.jabber.contact.buddylist.EmptyRecycleView;
import com.cisco.jabber.im.chat.ChatActivity;
import com.cisco.jabber.im.htmlchat.HtmlMessagesFragment;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.ChatEventListener;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.service.im.InstantMessageManager;
import com.cisco.jabber.service.im.data.IChatMsg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The one-to-one and group chats (the home menu's Chats outside Teams mode), the most recently
 * active first. A row shows the chat's title and last message; a tap opens the chat.
 */
public class ChatListFragment extends BaseFragment {

    private InstantMessageManager imService;
    private final ChatAdapter adapter = new ChatAdapter();

    /**
     * Every event triggers a full reload; the conversation or user it names is not used.
     */
    private final ChatEventListener conversationListener = new ChatEventListener() {
        @Override
        public void onConversationOpened(String conversationId) {
            refresh();
        }

        @Override
        public void onMessageReceived(String conversationId) {
            refresh();
        }

        @Override
        public void onUserUpdated(String userAddress, String displayName) {
            refresh();
        }

        @Override
        public void onRefresh() {
            refresh();
        }

        @Override
        public void onError(String conversationId) {
            refresh();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched once here; onStart and onStop rely on it being set.
        imService = JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
        EmptyRecycleView list = view.findViewById(R.id.chat_list);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        list.setEmptyView(view.findViewById(R.id.chat_list_empty));
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Added in onStart and removed in onStop, so a stopped fragment gets no updates; the
        // refresh right after this catches what changed in the meantime.
        imService.addConversationListener(conversationListener);
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        imService.removeConversationListener(conversationListener);
    }

    private void refresh() {
        // Callbacks that arrive while the fragment is not added are dropped instead of updating
        // the list.
        if (!isAdded()) {
            return;
        }
        // The manager keeps the most recently active chat last.
        List<IMConversation> conversations = new ArrayList<>(imService.getP2pConversations());
        // Reversed on a copy, so the manager's own list is never reordered; [A, B, C] with C the
        // latest shows C, B, A.
        Collections.reverse(conversations);
        adapter.setItems(conversations);
    }

    private void openChat(IMConversation conversation) {
        Bundle args = new Bundle();
        args.putString("TO_CHAT_URI", conversation.getUri());
        // CHAT_TYPE is left out when the conversation has no type.
        if (conversation.getType() != null) {
            args.putString("CHAT_TYPE", conversation.getType().toString());
        }
        navigate(args, HtmlMessagesFragment.class, ChatActivity.class);
    }

    private class ChatAdapter extends RecyclerView.Adapter<ChatViewHolder> {
        private final List<IMConversation> items = new ArrayList<>();

        void setItems(List<IMConversation> conversations) {
            // Copies the conversations, so later changes to the passed list do not reach the rows
            // until the next setItems; every row is redrawn.
            items.clear();
            items.addAll(conversations);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_list, parent, false);
            return new ChatViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * An inner class, not a static one, so a row's click can call the fragment's openChat.
     */
    private class ChatViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView messageView;

        ChatViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.chat_list_title);
            messageView = itemView.findViewById(R.id.chat_list_message);
        }

        void bind(final IMConversation conversation) {
            titleView.setText(conversation.getTitle());
            IChatMsg last = conversation.getLastMessage();
            // A chat with no last message gets an empty line, which is then hidden.
            String text = last != null ? last.getDisplayText(itemView.getContext()) : "";
            messageView.setText(text);
            messageView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            // Set on every bind because holders are recycled; the lambda holds the conversation of
            // this bind.
            itemView.setOnClickListener(v -> openChat(conversation));
        }
    }
}
