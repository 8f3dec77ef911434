package com.cisco.jabber.im.teams;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.teams.mode.ContactChangeListener;
import com.cisco.jabber.im.teams.mode.MessageItemBase;
import com.cisco.jabber.jcf.contactservicemodule.Contact;

import java.util.ArrayList;
import java.util.List;

import app.selection.SingleSelectAdapter;

/**
 * The messages of the Teams chat list's message filters (mentions of the user, flagged messages)
 * as rows of BookmarkViewHolder2.
 */
public class TeamsChatListMessageAdapter extends SingleSelectAdapter<BookmarkViewHolder2, MessageItemBase>
        implements ContactChangeListener {

    private final List<MessageItemBase> messages = new ArrayList<>();

    public void setMessages(List<? extends MessageItemBase> items) {
        messages.clear();
        if (items != null) {
            messages.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public MessageItemBase getItem(int position) {
        return messages.get(position);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onUriChanged(String uri) {
        notifyDataSetChanged();
    }

    @Override
    public void onContactUpdated(Contact contact) {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BookmarkViewHolder2 onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.teams_bookmark_list_item, parent, false);
        return new BookmarkViewHolder2(view);
    }

    @Override
    public void onBindViewHolder(BookmarkViewHolder2 holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.bind(messages.get(position));
    }
}
