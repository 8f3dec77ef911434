/*
 * Hosts two contact tabs, all contacts at index 0 and favourites at index 1, through a
 * TabController. It also shows a floating tips child fragment while subscription requests are
 * pending or the directory asks for LDAP tips. While started, it listens to the presence notifier
 * and to directory credential changes, and those callbacks refresh the tips. Incoming intents
 * select a tab and are passed to that tab's fragment, and lock and release switch tabs and the add
 * button off and on. tabAdapter and viewHelper are set in onViewCreated, so the methods that use
 * them need the view to exist.
 */
package com.cisco.jabber.contact;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseFragment;
import com.cisco.jabber.app.ContactAddButton;
import com.cisco.jabber.contact.buddylist.ContactListFragment;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;

import com.cisco.jabber.service.contact.delegate.DirectoryCredentialsListener;
import app.favorites.FavoriteListFragment;
import app.presence2.SubscriptionRequestListener;
import app.tabs2.TabController;
import app.tabs2.TabControllerFactory;
import app.tabs2.TabItem;

import java.util.ArrayList;
import java.util.List;

public class ContactTabsFragment extends BaseFragment implements SubscriptionRequestListener, DirectoryCredentialsListener {

    private TabController tabAdapter;
    private ContactAddButton viewHelper;

    /**
     * Asks the controller for the tab's fragment; only a BaseFragment is told about the child.
     */
    private void forwardToFragment(int index, Fragment subFragment) {
        Fragment fragment = tabAdapter.createFragment(index);
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onChildAttached(subFragment);
        }
    }

    /**
     * Tips are needed if any subscription request is pending or the contact delegate asks for LDAP
     * tips.
     */
    private boolean shouldShowFloatingTips() {
        return !JabberUtils.isListEmpty(JcfServiceManager.getInstance().getPresenceService().getPresenceNotifier().getPendingRequests()) ||
                JcfServiceManager.getInstance().getContactManager().getContactDelegate().shouldShowLdapTips();
    }

    @Override
    public void onDirectoryCredentialsVerifiedChanged() {
        refreshFloatingTips();
        Logger.info(Logger.LoggerModule.CONTACT, this, "onDirectoryCredentialsVerifiedChanged", null);
    }

    @Override
    public void onCredentialsEditableChanged() {
        refreshFloatingTips();
        Logger.info(Logger.LoggerModule.CONTACT, this, "onCredentialsEditableChanged", null);
    }

    @Override
    public void onRequestResolved(Contact contact) {
        refreshFloatingTips();
    }

    @Override
    public void onSubscriptionRequested(Contact contact) {
        refreshFloatingTips();
    }

    /**
     * Count changes need no work here, because onSubscriptionRequested and onRequestResolved
     * already refresh the tips.
     */
    @Override
    public void onPendingCountChanged(int count) {

    }

    @Override
    protected void handleIntent(Intent intent) {
        // A tag of "favorite" selects tab 1 and any other tag selects tab 0; an intent without the
        // tag also goes to tab 0.
        if(intent.hasExtra("KEY_CONTACT_ITEM_TAG")) {
            int tabIndex = TextUtils.equals("favorite", intent
                    .getStringExtra("KEY_CONTACT_ITEM_TAG")) ? 1 : 0;
            tabAdapter.selectTab(tabIndex);
            // The null check guards the cast and delivery, in case the tab has no fragment.
            if (tabAdapter.createFragment(tabIndex) != null) {
                ((BaseFragment) tabAdapter.createFragment(tabIndex)).deliverIntent(intent);
            }
        } else {
            tabAdapter.selectTab(0);
            if (tabAdapter.createFragment(0) != null) {
                ((BaseFragment) tabAdapter.createFragment(0)).deliverIntent(intent);
            }
        }
    }

    @Override
    public void onChildAttached(Fragment subFragment) {
        // Every attached child is offered to both tabs.
        forwardToFragment(0, subFragment);
        forwardToFragment(1, subFragment);
    }

    @Override
    public void onRelease() {
        super.onRelease();
        tabAdapter.setTabsEnabled(true);
        viewHelper.setFabVisible(true);
    }

    /**
     * The list order sets the tab indexes that handleIntent and onChildAttached rely on.
     */
    protected List<TabItem> createTabInfos() {
        ArrayList<TabItem> infoList = new ArrayList<>(2);
        infoList.add(new TabItem(getString(R.string.recents_list_all), ContactListFragment.class));
        infoList.add(new TabItem(getString(R.string.favs), FavoriteListFragment.class));

        return infoList;
    }

    public void refreshFloatingTips() {
        FloatTipsFragment floatTip = (FloatTipsFragment) getChildFragmentManager()
                .findFragmentByTag("FloatTipsFragment");
        // A tips fragment is added only when none exists and one is needed; an existing one is
        // refreshed rather than removed, whatever shouldShowFloatingTips returns.
        if (floatTip == null && shouldShowFloatingTips()) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.float_tip_fragment, new FloatTipsFragment(), "FloatTipsFragment")
                    .commitAllowingStateLoss();
            Logger.info(Logger.LoggerModule.CONTACT, this, "refreshFloatTipView",
                    "needShowFloatingTips=" + true);
        } else if (floatTip != null) {
            floatTip.refreshView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts_all, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        JcfServiceManager.getInstance().getPresenceService().getPresenceNotifier().addListener(this);
        JcfServiceManager.getInstance().getContactManager().getContactDelegate().addCredentialsListener(this);
        // Refreshing on start picks up request or credential changes that happened while the
        // listeners were removed.
        refreshFloatingTips();
    }

    @Override
    public void onStop() {
        super.onStop();
        JcfServiceManager.getInstance().getPresenceService().getPresenceNotifier().removeListener(this);
        JcfServiceManager.getInstance().getContactManager().getContactDelegate().removeCredentialsListener(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewHelper = new ContactAddButton(view);
        // The tabs are built only once the view exists, since the controller needs it.
        tabAdapter = TabControllerFactory.create(this, view, createTabInfos());
    }

    @Override
    public void onLock() {
        super.onLock();
        // Disables tab switching and hides the add button until onRelease restores them.
        tabAdapter.setTabsEnabled(false);
        viewHelper.setFabVisible(false);
    }
}
