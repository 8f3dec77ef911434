/*
 * Builds the app's navigation menu as a list of TabItem entries whose visibility, icon and
 * subtitle come from the current JcfServiceManager settings. buildMenuItems creates a fresh
 * MenuItems, runs the add* steps in a fixed order, each switching items on or off by numeric id,
 * then stores the result in the singleton's menuItems field and trims it. hasVoicemailItem reads
 * that shared list and builds it first if no build has run yet. applyCallItemIcon is a static
 * helper that applies the same forwarding rule as addCallItem to one existing item.
 */
package com.cisco.jabber.app.menu;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.featuresets.TelephonyFeatureSet;
import com.cisco.jabber.service.telephony.TelephonyLineDelegate;
import com.cisco.jabber.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import app.tabs.TabItem;

public class MenuItemFactory {
    /**
     * Created eagerly as the one instance, so all callers share one menuItems list and each
     * buildMenuItems call replaces what the previous one stored.
     */
    private static final MenuItemFactory instance = new MenuItemFactory();
    /**
     * Null until the first buildMenuItems call, then holds the list from the most recent build.
     */
    private ArrayList<TabItem> menuItems;

    private MenuItemFactory() {
    }

    public static MenuItemFactory getInstance() {
        return instance;
    }

    // With more than five items, the voicemail item (id 17) is dropped.
    private void trimMenuItems() {
        if (this.menuItems.size() <= 5) {
            return;
        }
        for (TabItem item : this.menuItems) {
            if (item.menuId == 17) {
                // Returning right after remove ends the for-each loop before its iterator advances
                // again, so at most one item is removed; with six items including id 17, five
                // remain, and with no id 17 the list stays over five.
                this.menuItems.remove(item);
                return;
            }
        }
    }

    private void addDefaultItem(MenuItems menuItems) {
        // Item 15 is shown exactly when the extra-menu setting is on.
        menuItems.setItemVisible(15, JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isExtraMenuEnabled());
    }

    private void addCallItem(MenuItems items) {
        TelephonyLineDelegate line = JcfServiceManager.getInstance().getTelephonyServiceManager().getLineDelegate();
        TelephonyFeatureSet telephonyFeatureSet = JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet();
        // The forwarding icon and subtitle need both an active forward on the line and a
        // feature-set status of 2001; otherwise item 13 gets the recents icon and keypad subtitle.
        if (line.isCallForwardingActive() && telephonyFeatureSet.getStatus() == 2001) {
            items.setItemIcon(13, R.drawable.ic_call_forward);
            items.setItemSecondaryTitle(13, R.string.call_is_forwarded);
            return;
        }
        items.setItemIcon(13, R.drawable.ic_recents);
        items.setItemSecondaryTitle(13, R.string.keypad_call);
    }

    public static void applyCallItemIcon(TabItem item) {
        // Only item 13 is changed; any other item is returned untouched.
        if (item.menuId != 13) {
            return;
        }
        TelephonyLineDelegate line = JcfServiceManager.getInstance().getTelephonyServiceManager().getLineDelegate();
        TelephonyFeatureSet telephonyFeatureSet = JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet();
        if (line.isCallForwardingActive() && telephonyFeatureSet.getStatus() == 2001) {
            item.iconRes = R.drawable.ic_call_forward;
            item.secondaryTitleRes = R.string.call_is_forwarded;
            return;
        }
        item.iconRes = R.drawable.ic_recents;
        item.secondaryTitleRes = R.string.keypad_call;
    }

    private void addPresenceItems(MenuItems items) {
        // In phone-only mode or with IM off, both item 9 and item 11 are hidden; otherwise 9 is
        // shown and 11 follows the persistent-chat mobile setting.
        if (JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isPhoneOnlyMode() || !JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImEnabled()) {
            items.setItemVisible(9, false);
            items.setItemVisible(11, false);
            return;
        }
        items.setItemVisible(9, true);
        if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isPersistentChatMobileEnabled()) {
            items.setItemVisible(11, true);
        } else {
            items.setItemVisible(11, false);
        }
    }

    private void addLoginItems(MenuItems menuItems) {
        // Runs after addPresenceItems and only ever hides items, so it can turn off what that step
        // showed but never turns anything on.
        if (JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isPhoneOnlyMode()) {
            menuItems.setItemVisible(9, false);
            if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImDisabled()) {
                menuItems.setItemVisible(5, false);
            }
        }
    }

    private void addTelephonyItem(MenuItems menuItems) {
        boolean telephonyEnable = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isTelephonyEnabled();
        boolean P2pEnable = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isTelephonyP2pEnabled();
        Logger.info(Logger.LoggerModule.LIFECYCLE, this, "updateTelephonyMenu", "isTelephonyEnable = %s, isTelephonyP2PEnable = %s", telephonyEnable, P2pEnable);
        // Item 13 is visible when full telephony is enabled; failing that, its visibility follows
        // the P2P telephony flag alone.
        if (telephonyEnable) {
            menuItems.setItemVisible(13, true);
        } else {
            menuItems.setItemVisible(13, P2pEnable);
        }
    }

    private void addVoicemailItem(MenuItems menuItems) {
        boolean vmEnable = JcfServiceManager.getInstance().getConfigManager().getVoicemailConfigDelegate().isVoicemailEnabled();
        Logger.info(Logger.LoggerModule.VVM, this, "updateVvmMenu", "vmEnable = %s", vmEnable);
        // Item 17 mirrors the voicemail setting here, but trimMenuItems may still drop it
        // afterwards.
        if (vmEnable) {
            menuItems.setItemVisible(17, true);
        } else {
            menuItems.setItemVisible(17, false);
        }
    }

    public ArrayList<TabItem> buildMenuItems() {
        MenuItems items = new MenuItems(true);
        addPresenceItems(items);
        addLoginItems(items);
        addCallItem(items);
        addTelephonyItem(items);
        addVoicemailItem(items);
        addDefaultItem(items);
        // The list is stored before trimming, so trimMenuItems edits the same list object that the
        // caller receives.
        this.menuItems = items.getItems();
        trimMenuItems();
        return this.menuItems;
    }

    public boolean hasVoicemailItem() {
        // Builds only on first use; later calls reuse the cached list, so a settings change shows
        // up only after buildMenuItems runs again.
        if (this.menuItems == null) {
            buildMenuItems();
        }
        Iterator<TabItem> it = this.menuItems.iterator();
        while (it.hasNext()) {
            // Reads the trimmed list, so when more than five items were built voicemail was
            // removed and this returns false even if voicemail is enabled.
            if (it.next().menuId == 17) {
                return true;
            }
        }
        return false;
    }
}
