/*
 * Hosts the cached-file list fragment in a half-screen activity and toggles a search mode in the
 * action bar. Choosing the search menu item swaps the title for a custom search view whose text
 * changes go to the list fragment. While searching, Back leaves search mode instead of closing the
 * activity. The searchActive flag is the shared state that menu preparation reads after each
 * invalidateOptionsMenu call.
 */
package com.cisco.jabber.im.chat.filetransfer.cachedfile;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.cisco.im.intune.R;
import com.cisco.jabber.system.widgets.SearchView;

import app.startup.HalfDisplayActivity;

public class CachedFileListActivity extends HalfDisplayActivity {
    private CachedFileListFragment listFragment;
    private SearchView searchView;
    /**
     * True between enterSearchMode and exitSearchMode; it is read by Back handling and by menu
     * preparation.
     */
    private boolean searchActive;

    @Override
    public void onBackPressed() {
        if (searchActive) {
            exitSearchMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cached_file_search_menu, menu);
        return true;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        setContentView(R.layout.activity_cached_file);

        listFragment = (CachedFileListFragment) getSupportFragmentManager().findFragmentById(R.id.cached_file_list_fragment);
        getSupportActionBar().setCustomView(R.layout.search_view_in_action_bar);
        searchView = ((SearchView) getSupportFragmentManager().findFragmentById(R.id.search_view_in_action_bar));
        searchView.setHintText(getString(R.string.search_cached_file));
    }

    @Override
    public boolean onMAMPrepareOptionsMenu(Menu menu) {
        if (searchActive) {
            // While searching, the action bar shows only the search view, so every menu item is
            // removed.
            menu.clear();
        } else {
            // The search item is added only when absent, so repeated menu preparation never
            // duplicates it.
            if (menu.findItem(R.id.search) == null) {
                menu.add(0, R.id.search, 0, getString(R.string.search_cached_file));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.search) {
            enterSearchMode();
        }
        return super.onOptionsItemSelected(item);
    }

    private void exitSearchMode() {
        // The query is cleared while the list fragment is still the text listener; the listener is
        // detached last.
        searchView.setQuery("");
        searchActive = false;
        listFragment.updateEmptyView(false);
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        invalidateOptionsMenu();
        searchView.setTextChangeListener(null);
    }

    private void enterSearchMode() {
        searchActive = true;
        listFragment.updateEmptyView(true);
        searchView.setTextChangeListener(listFragment);
        invalidateOptionsMenu();
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
}
