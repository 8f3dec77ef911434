/*
 * Holds the drawer's menu entries as TabItems keyed by menu id in a SparseArray. SparseArray keeps
 * its keys sorted, so rows come out in ascending id order, not in the order of the id arrays. The
 * constructor picks the enabled id set, and buildItems creates items only for enabled ids,
 * choosing screens by isTeamsEnabled and phone-only mode. getItems applies a per-id visibility map
 * and splices browser plugin tabs, with ids of 96 and up, in before the hunt-group or settings
 * row. Most setters change fields of existing items and are ignored for ids outside the enabled
 * set.
 */
package com.cisco.jabber.app.menu;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.calendar.MeetingsFragment;
import com.cisco.jabber.contact.ContactTabsFragment;
import com.cisco.jabber.contact.buddylist.ContactListFragmentTeams;
import com.cisco.jabber.im.chatlist.ChatListFragment;
import com.cisco.jabber.im.teams.TeamsChatListFragment;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.ecm.EcmAccountFragment;
import com.cisco.jabber.setting.HuntGroupSettingFragment;
import com.cisco.jabber.setting.InstantMessengerSettingsFragment;
import com.cisco.jabber.setting.LdapSettingsFragment;
import com.cisco.jabber.setting.SettingsContainerFragment;
import com.cisco.jabber.setting.SettingsFragment;
import com.cisco.jabber.setting.TelephonySettingFragment;
import com.cisco.jabber.setting.VoicemailSetupFragment;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.vvm.VMListFragment;

import java.util.ArrayList;
import java.util.List;

import app.startup.BaseFragment;
import app.contacts.ui.ContactListFragment;
import app.favorites.FavoriteListFragment;
import app.chat.ui.PChatListFragment;
import app.recent.RecentsFragment;
import app.tabs.TabItem;

class MenuItems {

    static final int MENU_ID_PRESENCE = 1;
    static final int MENU_ID_DND = 2;
    static final int MENU_ID_RECENTS = 13;
    static final int MENU_ID_MEETINGS = 15;
    static final int MENU_ID_HUNT_GROUP = 21;
    static final int MENU_ID_SETTINGS = 23;
    static final int MENU_ID_SEC_GROUP = 31;
    static final int MENU_ID_MESSENGER_ACCOUNT = 33;
    static final int MENU_ID_CALL_ACCOUNT = 35;
    static final int MENU_ID_VOICE_ACCOUNT = 37;
    static final int MENU_ID_MEETING_ACCOUNT = 39;
    static final int MENU_ID_ECM_ACCOUNT = 43;
    static final int MENU_ID_SIGN_OUT = 45;

    /**
     * Payload strings that MenuAdapter's partial bind compares with Objects.equals to refresh one
     * part of the presence row.
     */
    static final String PAYLOAD_NAME = "name";
    static final String PAYLOAD_AVATAR = "avatar";
    static final String PAYLOAD_PRESENCE = "presence";

    /**
     * Only membership matters, because isEnabled scans for a match. Display order comes from the
     * sorted map keys, so MENU_ID_DND appears second even though it is listed near the end.
     */
    private static final int[] defaultIds = {
            MENU_ID_PRESENCE,
            17,
            MENU_ID_HUNT_GROUP,
            MENU_ID_SETTINGS,
            MENU_ID_SEC_GROUP,
            MENU_ID_MESSENGER_ACCOUNT,
            MENU_ID_CALL_ACCOUNT,
            MENU_ID_VOICE_ACCOUNT,
            MENU_ID_MEETING_ACCOUNT,
            41,
            MENU_ID_ECM_ACCOUNT,
            MENU_ID_DND,
            MENU_ID_SIGN_OUT,
    };

    /**
     * The compact set leaves out the presence header, the accounts and sign-out, and keeps only
     * feature screens.
     */
    private static final int[] compactIds = {
            5,
            3,
            9,
            11,
            MENU_ID_RECENTS,
            MENU_ID_MEETINGS,
            17,
    };

    /**
     * Must be chosen before buildItems runs, since every put call checks isEnabled against it.
     */
    private int[] enabledIds = defaultIds;
    private final SparseArray<TabItem> items = new SparseArray<>();
    /**
     * Ids that were never set default to visible in getItems.
     */
    private final SparseBooleanArray visibility = new SparseBooleanArray();
    /**
     * -1 means nothing is selected yet.
     */
    private int selectedId = -1;

    MenuItems() {
        this(false);
    }

    MenuItems(boolean compact) {
        if (compact) {
            enabledIds = compactIds;
        }
        buildItems();
    }

    @NonNull
    private Class<? extends BaseFragment> contactsFragmentClass() {
        return JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isPhoneOnlyMode() ? ContactListFragment.class :
                JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isTeamsEnabled() ?
                        ContactListFragmentTeams.class : ContactTabsFragment.class;
    }

    private void buildItems() {
        // When isTeamsEnabled is true, chats use id 3 with a different list screen and a
        // do-not-disturb row is added. When it is false, chats use id 9 and persistent chats use
        // id 11.
        boolean isTeamsMode = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isTeamsEnabled();
        putItem(MENU_ID_PRESENCE,0,0, 0);
        if (isTeamsMode) {
            putFragmentItem(3,
                    R.drawable.ic_chats,
                    R.string.chats,
                    1,
                    TeamsChatListFragment.class);
            putItem(MENU_ID_DND, 0, R.string.self_menu_dnd, 5);
        }
        putFragmentItem(5,
                R.drawable.ic_contacts,
                R.string.contacts,
                1,
                contactsFragmentClass());
        putFragmentItem(7,
                R.drawable.ic_menu_favorites,
                R.string.favs,
                1,
                FavoriteListFragment.class);
        if (!isTeamsMode) {
            putFragmentItem(9,
                    R.drawable.ic_chats,
                    R.string.chats,
                    1,
                    ChatListFragment.class);
            putFragmentItem(11,
                    R.drawable.ic_rooms,
                    R.string.pchats,
                    1,
                    PChatListFragment.class);
        }
        putFragmentItem(MENU_ID_RECENTS,
                R.drawable.ic_recents,
                R.string.keypad_call,
                1,
                RecentsFragment.class);
        putFragmentItem(MENU_ID_MEETINGS,
                R.drawable.ic_meetings,
                R.string.meetings,
                1,
                MeetingsFragment.class);
        putFragmentItem(17,
                R.drawable.ic_voicemail,
                R.string.voicemail,
                1,
                VMListFragment.class);
        putFragmentItem(MENU_ID_HUNT_GROUP,
                R.drawable.ic_menu_hunt_group,
                R.string.hunt_group,
                8,
                HuntGroupSettingFragment.class);
        putFragmentItem(MENU_ID_SETTINGS,
                R.drawable.ic_menu_settings,
                R.string.settings,
                1,
                SettingsFragment.class);
        // A type 2 group header that starts the accounts section, since ids 31 to 45 follow it in
        // key order.
        putItem(MENU_ID_SEC_GROUP,0,R.string.accounts_title, 2);
        if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImEnabled()) {
            putFragmentItem(MENU_ID_MESSENGER_ACCOUNT,
                    android.R.color.transparent,
                    ChatUtils.isTeamsMode() ? R.string.messaging : R.string.imp_account_title,
                    3,
                    InstantMessengerSettingsFragment.class);
        } else {
            putFragmentItem(MENU_ID_MESSENGER_ACCOUNT,
                    android.R.color.transparent,
                    R.string.contact_account_title,
                    3,
                    InstantMessengerSettingsFragment.class);
        }
        // Account rows start with the alert icon. MenuAdapter's setItemIcon and
        // setItemIconAndTitle replace it as the account states become known.
        putFragmentItem(MENU_ID_CALL_ACCOUNT,
                R.drawable.ic_status_alert,
                R.string.call_account_title,
                3,
                TelephonySettingFragment.class);
        putFragmentItem(MENU_ID_VOICE_ACCOUNT,
                R.drawable.ic_status_alert,
                R.string.voice_account_title,
                3,
                VoicemailSetupFragment.class);
        putFragmentItem(MENU_ID_MEETING_ACCOUNT,
                R.drawable.ic_status_alert,
                R.string.meeting_account_title,
                3,
                SettingsContainerFragment.class);
        putFragmentItem(41,
                R.drawable.ic_status_alert,
                R.string.ldap_account_title,
                3,
                LdapSettingsFragment.class);
        putFragmentItem(MENU_ID_ECM_ACCOUNT,
                R.drawable.ic_status_alert,
                R.string.ecm_account_title,
                3,
                EcmAccountFragment.class);

        putItem(MENU_ID_SIGN_OUT,
                0,
                R.string.sign_out,
                6);

        // Plugin tabs are stored without the isEnabled check, so they exist in either enabled set.
        registerExtraItems();
    }

    /**
     * Plugin tabs go in front of the first hunt-group or settings row. If the list is 1, 17, 21,
     * ... they start at index 2. If neither row is present, no plugin tabs are inserted.
     */
    private void insertExtraItems(ArrayList<TabItem> list) {
        for (int i = 0; i < list.size(); i++) {
            TabItem item = list.get(i);
            if (item.menuId == MENU_ID_HUNT_GROUP || item.menuId == MENU_ID_SETTINGS) {
                insertItemsAt(list, i);
                break;
            }
        }
    }

    private void insertItemsAt(ArrayList<TabItem> list, int position) {
        BrowserPluginManager pluginManager = BrowserPluginManager.getInstance();
        if (pluginManager != null) {
            // Increments the position so the tabs keep the plugin manager's order instead of being
            // reversed.
            for (TabItem item : pluginManager.getTabs()) {
                list.add(position, item);
                ++position;
            }
            // Swaps the map's plugin entries for the manager's current tabs whenever the list is
            // built.
            removeExtraItems();
            registerExtraItems();
        }
    }

    private void registerExtraItems() {
        BrowserPluginManager pluginManager = BrowserPluginManager.getInstance();
        if (pluginManager != null) {
            for (TabItem item : pluginManager.getTabs()) {
                items.put(item.menuId, item);
            }
        }
    }

    private void removeExtraItems() {
        // Collects the positions of keys from 96 up first, then removes entries by those
        // positions.
        List<Integer> indexesToRemove = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.keyAt(i) >= 96) {
                indexesToRemove.add(i);
            }
        }
        for (Integer index : indexesToRemove) {
            items.removeAt(index);
        }
    }

    /**
     * Items whose id is not enabled are skipped without any notice.
     */
    private void putItem(int id, int icon, int title, int type) {
        if (isEnabled(id)) {
            items.put(id, new TabItem(id, icon, title, type));
        }
    }

    private void putFragmentItem(int id, int icon, int title, int type, Class<? extends Fragment> cls) {
        if (isEnabled(id)) {
            items.put(id, new TabItem(id, icon, title, type, cls));
        }
    }

    /**
     * Returns a new list on every call. It holds the same TabItem objects as the map.
     */
    ArrayList<TabItem> getItems() {
        ArrayList<TabItem> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            TabItem item = items.valueAt(i);
            // Ids from 96 up are plugin tabs, inserted separately below
            if (item.menuId >= 96) {
                break;
            }
            if (visibility.get(item.menuId, true)) {
                list.add(item);
            }
        }
        insertExtraItems(list);
        return list;
    }

    int getSelectedId() {
        return selectedId;
    }

    /**
     * A linear scan, which is cheap for arrays of seven to thirteen ids.
     */
    boolean isEnabled(int id) {
        for (int mid : enabledIds) {
            if (mid == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * The tag holds runtime text that account and status rows show as their info line.
     */
    void setItemIconAndTitle(int id, int icon, String title) {
        if (isEnabled(id)) {
            items.get(id).iconRes = icon;
            items.get(id).tag = title;
        }
    }

    void setItemTitle(int id, String title) {
        if (isEnabled(id)) {
            items.get(id).tag = title;
        }
    }

    void setItemSecondaryTitle(int id, int titleRes) {
        if (isEnabled(id)) {
            items.get(id).secondaryTitleRes = titleRes;
        }
    }

    void setItemIcon(int id, int icon) {
        if (isEnabled(id)) {
            items.get(id).iconRes = icon;
        }
    }

    void setItemStatus(int id, int count) {
        if (isEnabled(id)) {
            items.get(id).setBadgeCount(count);
        }
    }

    /**
     * Not checked against the enabled set, and applied only when getItems next builds a list.
     */
    void setItemVisible(int id, boolean visible) {
        visibility.put(id, visible);
    }

    void selectItem(int id) {
        BrowserPluginManager pluginManager = BrowserPluginManager.getInstance();
        // When the plugin manager's isIconSizeValid returns true for this id, the current
        // selection is left unchanged.
        if (pluginManager != null && pluginManager.isIconSizeValid(id)) {
            return;
        }

        // Moves the selectable flag from the old selection to the new one. An id with no item is
        // still recorded as selected.
        if (items.indexOfKey(selectedId) >= 0) {
            items.get(selectedId).selectable = false;
        }
        selectedId = id;
        if (items.indexOfKey(selectedId) >= 0) {
            items.get(selectedId).selectable = true;
        }
    }

    void setSettingsFlag(boolean value) {
        if (isEnabled(MENU_ID_SETTINGS)) {
            // Stores the flag in the settings row's visible field, which the feature row binding
            // treats as an alert.
            items.get(MENU_ID_SETTINGS).visible = value;
        }
    }
}
