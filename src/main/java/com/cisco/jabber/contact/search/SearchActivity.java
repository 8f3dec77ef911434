/*
 * Hosts the search screen: a search field in the action bar, a ViewPager2 of search pages and a
 * call row for the typed text. Each text change from the field goes to applyQuery, which hands the
 * query to every page, shows or hides the tabs and the pager, and rebinds the call row. With
 * isTeamsMode true there are four pages (people, spaces, messages, files); otherwise there is only
 * the people page. The activity also receives result clicks from SearchFragment through
 * openContact, which chooses between profile, call and chat, and a tap on the background closes
 * the screen when the field is empty.
 */
package com.cisco.jabber.contact.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseJabberActivity;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.system.widgets.SearchView;
import com.cisco.jabber.system.widgets.tabletkeypad.InputToggleView;
import com.cisco.jabber.telephony.call.KeyboardListenFrameLayout;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.Logger;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.compat.KeyboardUtils;
import app.compat.ViewUtils;
import app.messagesearch.MessageSearchPage;
import app.search.file.FileSearchFragment;
import app.search.room.RoomSearchFragment;
import app.startup.DynamicUIUtil;
import app.startup.ToastHelper;
import app.ui.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseJabberActivity implements SearchFragment.ContactClickListener {

    private SearchItemCallView itemCallView;
    private TabPagerAdapter pagerAdapter;
    private SearchView searchView;
    private InputToggleView inputToggle;

    /**
     * Inflates the keypad toggle from its ViewStub, which can be inflated only once, and this
     * method is called only from onMAMCreate. The container's keyboard-state callback shows the
     * toggle for -3, hides it for -2 and -1, and leaves it unchanged for any other value.
     */
    private void setupKeyboardListener() {
        final KeyboardListenFrameLayout containerLayout =
                (KeyboardListenFrameLayout) findViewById(R.id.search_layout);
        final ViewStub inputToggleStub = (ViewStub) findViewById(R.id.input_switch_stub);
        inputToggle = (InputToggleView) inputToggleStub.inflate();
        inputToggle.setupEditText(searchView.getEditText());
        containerLayout.setOnKeyboardStateChangedListener(new KeyboardListenFrameLayout.KeyboardStateListener() {
            @Override
            public void onKeyboardStateChanged(int state) {
                Logger.debug(Logger.LoggerModule.CONTACT, this, "onKeyboardStateChanged", String.valueOf(state));
                switch (state) {
                    case -3:
                        inputToggle.setVisibility(View.VISIBLE);
                        break;
                    case -2:
                    case -1:
                        inputToggle.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        break;
                }
            }
        });

        // With telephony disabled, the toggle starts out GONE.
        if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isTelephonyDisabled()) {
            inputToggle.setVisibility(View.GONE);
        }
    }

    /**
     * position indexes the titles list, so titles must be added in the same order as the fragments
     * in the pager adapter.
     */
    private static void setTabTitle(List<Integer> titles, TabLayout.Tab tab, int position) {
        tab.setText(titles.get(position));
    }

    private void applyQuery(TabLayout tabs, ViewPager2 viewPager, CharSequence query) {
        // SearchFragment pages get the query through postSearchQuery, while BaseSearchFragment
        // pages only have their keyword set; a null entry fails both instanceof checks and is
        // skipped. query must be non-null because toString is called on it.
        for (int i = 0; i < pagerAdapter.getItemCount(); i++) {
            Fragment fragment = pagerAdapter.getFragmentAt(i);
            if (fragment instanceof SearchFragment) {
                ((SearchFragment) fragment).postSearchQuery(query);
            } else if (fragment instanceof BaseSearchFragment) {
                ((BaseSearchFragment) fragment).setKeyword(query.toString());
            }
        }
        // The tab strip needs both isTeamsMode and a non-empty query, while the pager appears for
        // any non-empty query; an empty query hides both.
        boolean showTab = ChatUtils.isTeamsMode() && !TextUtils.isEmpty(query);
        ViewUtils.setVisibleOrGone(tabs, showTab);
        ViewUtils.setVisibleOrGone(viewPager, !TextUtils.isEmpty(query));
        itemCallView.bindNumber(query.toString());
    }

    /**
     * Treats a background touch as a dismissal: a blank or whitespace-only field closes the
     * activity, and any other text only hides the keyboard. Returning false leaves the event
     * unconsumed.
     */
    private boolean onTouchOutside(View view, MotionEvent event) {
        if (searchView.getText().toString().trim().isEmpty()) {
            finish();
        } else {
            KeyboardUtils.hideKeyboard(SearchActivity.this);
        }
        return false;
    }

    @Override
    public int getContentViewId() {
        // The layout is set explicitly with setContentView in onMAMCreate.
        return android.view.View.NO_ID;
    }

    @Override
    public void finish() {
        super.finish();

        // Called after super.finish so that the exit has no animation, matching the zero
        // transition set in onMAMCreate.
        overridePendingTransition(0, 0);
    }

    @Override
    public void openContact(Contact contact) {
        // A profile-only configuration always opens the profile. A custom contact is called when
        // calls are preferred and it has phone numbers, is chatted with by URI when chat is
        // preferred and it has a URI and a valid address, and otherwise has its profile shown. A
        // call goes by URI when the contact has one, and through callContact otherwise.
        if (JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isProfileOnly()) {
            ContactUtils.openProfile(this, contact);
        } else if (contact.IsCustomContact()) {
            if (ContactUtils.isCallPreferred() && contact.getPhoneNumbers() != null) {
                if (!TextUtils.isEmpty(contact.getUri())) {
                    ContactUtils.callContactByUri(this, contact.getUri());
                } else {
                    ContactUtils.callContact(this, contact);
                }
            } else if (!ContactUtils.isCallPreferred() && !TextUtils.isEmpty(contact.getUri()) && ContactUtils.hasValidAddress(contact)) {
                ChatUtils.startChatByUri(this, contact.getUri());
            } else {
                ContactUtils.openProfile(this, contact);
            }
        } else {
            // For any other contact the preference alone decides between call and chat; in teams
            // mode a chat needs a UUID, so a contact without one gets a hint toast instead.
            if (ContactUtils.isCallPreferred()) {
                if (!TextUtils.isEmpty(contact.getUri())) {
                    ContactUtils.callContactByUri(this, contact.getUri());
                } else {
                    ContactUtils.callContact(this, contact);
                }
            } else {
                if (!ChatUtils.isTeamsMode()) {
                    ChatUtils.startChat(this, contact);
                } else if (TextUtils.isEmpty(contact.getUUID())) {
                    // A contact without a UUID cannot be chatted with.
                    ToastHelper.makeToastWithIcon(this,
                            0, R.string.search_contact_cannot_chat_hint,
                            Toast.LENGTH_SHORT).show();
                } else {
                    ChatUtils.startChatByUuid(this, contact);
                }
            }
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        overridePendingTransition(0, 0);

        setContentView(R.layout.search_activity);

        TabLayout tabLayout = findViewById(R.id.tabs);
        ViewPager2 viewPager2 = findViewById(R.id.viewPager);
        itemCallView = findViewById(R.id.search_item_call);
        // Keeps up to three pages alive on each side of the current one, so with at most four
        // pages none is destroyed for being off screen, and applyQuery can still reach each of
        // them.
        viewPager2.setOffscreenPageLimit(3);

        pagerAdapter = new TabPagerAdapter(this);
        // titles is filled in the same order as the adapter's fragments; see setTabTitle.
        final List<Integer> titles;
        if (ChatUtils.isTeamsMode()) {
            pagerAdapter.addFragment(SearchFragment.class);
            pagerAdapter.addFragment(RoomSearchFragment.class);
            pagerAdapter.addFragment(MessageSearchPage.class);
            pagerAdapter.addFragment(FileSearchFragment.class);

            titles = new ArrayList<>(4);
            titles.add(R.string.people);
            titles.add(R.string.teams_chat_filter_spaces);
            titles.add(R.string.messages);
            titles.add(R.string.files);
        } else {
            pagerAdapter.addFragment(SearchFragment.class);
            titles = new ArrayList<>(1);
            titles.add(R.string.people);
        }

        viewPager2.setAdapter(pagerAdapter);
        new TabLayoutMediator(tabLayout, viewPager2,
                (tab, position) -> setTabTitle(titles, tab, position)).attach();

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setCustomView(R.layout.search_view_in_action_bar);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // The search field is a fragment declared in the action bar layout and is looked up by its
        // id, so the cast depends on that layout.
        searchView =
                (SearchView) getSupportFragmentManager().findFragmentById(R.id.search_view_in_action_bar);
        searchView.setTextChangeListener(query -> applyQuery(tabLayout, viewPager2, query));
        if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isTelephonyDisabled()) {
            searchView.setHintText(getString(R.string.search_hint_imonly));
            setTitle(R.string.search_hint_imonly);
        } else {
            setTitle(R.string.search_hint);
        }
        // The keypad toggle is set up only on tablets, and only when no keyboard is visible at
        // creation.
        if (DynamicUIUtil.isTablet(this) && !KeyboardUtils.isKeyboardVisible(this)) {
            setupKeyboardListener();
        }

        findViewById(R.id.search_layout).setOnTouchListener((view, event) -> onTouchOutside(view, event));
    }
}
