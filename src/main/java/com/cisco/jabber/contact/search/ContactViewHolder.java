/*
 * Binds a contact search row to its row view and forwards taps on the whole row to the click
 * listener given at bind time.
 */
package com.cisco.jabber.contact.search;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.contactservicemodule.Contact;

public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private SearchItemContactView contactView;
    private SearchResultsAdapter.ContactClickListener listener;
    private Contact contact;

    ContactViewHolder(View itemView) {
        super(itemView);
        // The row layout's root must be a SearchItemContactView, or this cast throws.
        this.contactView = (SearchItemContactView) itemView;
    }

    public void bind(ContactSearchItem searchItem, SearchResultsAdapter.ContactClickListener listener) {
        contact = searchItem.getContact();
        this.listener = listener;
        itemView.setOnClickListener(this);
        contactView.setQuery(searchItem.getQuery());
        contactView.bindContact(searchItem.getContact());
        contactView.findViewById(R.id.search_item_contact_display_name)
                .setContentDescription(searchItem.getContact().getDisplayName());
    }

    @Override
    public void onClick(View v) {
        // Uses the contact and listener from the latest bind, so a recycled holder reports the
        // contact it currently shows.
        listener.onContactClicked(contact);
    }
}
