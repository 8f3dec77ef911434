/*
 * Lets the user pick a contact from a search screen shown in a half-display activity, and returns
 * the chosen contact's URI to the caller. Text typed into the action-bar search view is forwarded
 * to the search fragment. The fragment's contact click ends the activity with RESULT_OK and a
 * "uri" extra.
 */
package com.cisco.jabber.im.chat;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import app.startup.HalfDisplayActivity;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.search.SearchFragment;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.system.widgets.SearchView;

public class AtSearchContactActivity extends HalfDisplayActivity implements SearchFragment.ContactClickListener {

    private SearchView mSearchView;

    /**
     * The layout is set directly with setContentView in onMAMCreate rather than through this id.
     */
    @Override
    public int getContentViewId() {
        return -1;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        setContentView(R.layout.at_search_contact_activity);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.search_view_in_action_bar);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // The search view is a fragment inside the custom action-bar layout, so this lookup must
        // come after setCustomView above.
        mSearchView = (SearchView) getSupportFragmentManager().findFragmentById(R.id.search_view_in_action_bar);
        mSearchView.setTextChangeListener(this::filterContacts);
        setTitle(R.string.alt_contact_title);
        mSearchView.setHintText(getString(R.string.alt_contact_title));
    }

    private void filterContacts(CharSequence query) {
        SearchFragment searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        if (searchFragment != null) {
            searchFragment.postSearchQuery(query);
        }
    }

    @Override
    public void openContact(Contact contact) {

        Intent intent = new Intent();
        // Callers read the result under the key "uri"; leaving the activity any other way sets no
        // such extra.
        intent.putExtra("uri", contact.getUri());
        setResult(RESULT_OK, intent);
        finish();
    }

}
