/*
 * A plain row holder that binds nothing and only stores the click callback; the adapter uses it
 * for the invited-participants title.
 */
package com.cisco.jabber.telephony.call.participants;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.contacts.TitledItem;
import app.ui.RecyclerItemCallback;

class ParticipantViewHolder extends RecyclerView.ViewHolder {

    private RecyclerItemCallback<TitledItem> listener;
    ParticipantViewHolder(RecyclerItemCallback<TitledItem> listener, View itemView) {
        super(itemView);
        this.listener = listener;
    }
}
