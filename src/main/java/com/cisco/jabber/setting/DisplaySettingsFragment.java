/*
 * Shows display options for the contact list as switches plus a sort-order row. It reads their
 * starting values from config delegates fetched in onCreateView and writes each change back as the
 * user flips it. One shared listener dispatches every switch by view id. The sort row opens a
 * single-choice dialog whose answer comes back through EventBus to onEvent, so the fragment
 * registers in onCreateView and unregisters in onDestroyView. Rows are hidden or removed depending
 * on whether the buddy list is enabled, isCloudMode and restricted mode. The native-contact choice
 * is only held in a field and is written, with a contact sync, in onPause.
 */
package com.cisco.jabber.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.ContactConfigDelegate;
import com.cisco.jabber.service.config.delegate.IMConfigDelegate;
import com.cisco.jabber.service.config.delegate.SettingsDelegate;
import com.cisco.jabber.service.contact.delegate.BuddyListContactDelegate;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.widget.SwitchCompatView;
import app.callhistory.HistoryServiceManager;
import app.ui.SingleChoiceDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DisplaySettingsFragment extends BaseSettingFragment implements View.OnClickListener {
    private ContactConfigDelegate displaySettings;
    private SettingsDelegate userSettings;
    private TextView sortOptionText;
    private IMConfigDelegate imConfig;

    /**
     * Pending native-contact choice, kept apart from the stored setting until onPause compares the
     * two, so toggling on and back off again starts no sync.
     */
    private boolean nativeContactEnabled;
    /**
     * Shared by every switch wired in setupSwitches; the view id picks the setting to write, and
     * an id with no case is ignored.
     */
    private final SwitchCompatView.OnCheckedChangeListener switchListener = new SwitchCompatView.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(View group, boolean isOn) {
            switch (group.getId()) {
                case R.id.switch_show_photo:
                    displaySettings.setShowPhoto(isOn);
                    break;
                case R.id.switch_show_offline:
                    displaySettings.setShowOfflineContact(isOn);
                    // Besides storing the preference, pushes it to the buddy list delegate so the
                    // shown list follows the switch at once.
                    JcfServiceManager.getInstance().getContactManager().getBuddyListDelegate().setShowOfflineContacts(isOn);
                    break;
                case R.id.switch_native_contact:
                    // Not saved here; onPause writes it and starts a contact sync only if it then
                    // differs from the stored value.
                    nativeContactEnabled = isOn;
                    break;
                case R.id.switch_save_chat_list:
                    setSaveChatList(isOn);
                    break;
                case R.id.switch_accessibility_icon:
                    userSettings.setAccessiblePresenceIcon(isOn);
                    // The broadcast needs an attached activity; when detached, the setting is
                    // still stored but no broadcast goes out.
                    if (isAdded()) {
                        Intent accessibilityChangeIntent = new Intent("com.cisco.im.ACCESSIBILITY_ICON_CHANGED");
                        // Setting the package limits delivery of the broadcast to receivers in
                        // that package.
                        accessibilityChangeIntent.setPackage("com.cisco.im.intune");
                        requireActivity().sendBroadcast(accessibilityChangeIntent);
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The delegates must be fetched before setupSwitches, which reads every initial switch
        // value from them.
        displaySettings = JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate();
        userSettings = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();
        imConfig = JcfServiceManager.getInstance().getConfigManager().getImDelegate();
        ScrollView rootView = (ScrollView) inflater.inflate(R.layout.fragment_settings_display, container, false);
        setupSwitches(rootView);
        setTitleRes(R.string.settings_display);
        // Needed for onEvent to receive the sort dialog's result; paired with the unregister in
        // onDestroyView so a destroyed view is never updated.
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    private void setupSwitches(View rootView) {
        SwitchCompatView switchAccessibilityIcon = rootView.findViewById(R.id.switch_accessibility_icon);
        switchAccessibilityIcon.setChecked(userSettings.isAccessiblePresenceIconFlag());
        switchAccessibilityIcon.setOnCheckedChangeListener(switchListener);

        SwitchCompatView switchShowPhoto = rootView.findViewById(R.id.switch_show_photo);
        switchShowPhoto.setChecked(displaySettings.isPhotoVisible());
        switchShowPhoto.setOnCheckedChangeListener(switchListener);
        // The switch is still initialized and listened to, but hidden when the config does not
        // allow viewing contact photos.
        if (!displaySettings.isViewContactPhotoAllowed()) {
            switchShowPhoto.setVisibility(View.GONE);
        }
        SwitchCompatView switchNativeContact = rootView.findViewById(R.id.switch_native_contact);
        // Seeds the pending value from storage so onPause sees no change unless the user toggles
        // the switch.
        nativeContactEnabled = displaySettings.isShowContactInNativeSetting();
        switchNativeContact.setChecked(nativeContactEnabled);
        switchNativeContact.setOnCheckedChangeListener(switchListener);

        boolean isWebexMode = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isCloudMode();

        SwitchCompatView switchShowOffline = rootView.findViewById(R.id.switch_show_offline);
        // When the buddy list is disabled, the offline switch gets neither a checked state nor a
        // listener, since it is hidden.
        if (!isSettingsEditable()) {
            (switchAccessibilityIcon).setVisibility(View.GONE);
            (switchShowOffline).setVisibility(View.GONE);
        } else {
            switchShowOffline.setChecked(displaySettings.shouldShowOfflineContacts());
            switchShowOffline.setOnCheckedChangeListener(switchListener);
        }

        // In cloud mode these rows are removed from the container outright, overriding whatever
        // visibility was set above.
        if (isWebexMode) {
            final ViewGroup container = (LinearLayout) rootView.findViewById(R.id.container);
            container.removeView(switchAccessibilityIcon);
            container.removeView(switchShowOffline);
            container.removeView(switchNativeContact);
            container.removeView(rootView.findViewById(R.id.native_contact_integration_layout));
        }


        View sortOptionLayout = rootView.findViewById(R.id.sort_contacts_option_layout);
        // When not editable, sortOptionText stays null and the row has no click listener, so the
        // dialog whose result onEvent handles cannot be opened from here.
        if (!isSettingsEditable()) {
            sortOptionLayout.setVisibility(View.GONE);
        } else {
            sortOptionLayout.setOnClickListener(this);
            sortOptionText = rootView.findViewById(R.id.sort_contacts_option);
            sortOptionText.setText(getSortOptionLabel());
        }

        SwitchCompatView switchSaveChatList = rootView.findViewById(R.id.switch_save_chat_list);
        HistoryServiceManager historyManager = JcfServiceManager.getInstance().getHistoryServiceManager();
        // The save-chat-list switch appears only outside cloud mode, when history is configured
        // and the IM config allows remembering the chat list; otherwise its save_chat_list row is
        // hidden.
        boolean visibility = isWebexMode;
        if (!visibility && historyManager.isConfigured() && JcfServiceManager.getInstance().getConfigManager().getImDelegate().isRememberChatList()) {
            switchSaveChatList.setChecked(historyManager.isHistoryEnabled());
            switchSaveChatList.setOnCheckedChangeListener(switchListener);
        } else {
            rootView.findViewById(R.id.save_chat_list).setVisibility(View.GONE);
        }

        // Restricted mode removes rows regardless of the earlier checks; removeView on a view
        // already removed in cloud mode finds no child and does nothing.
        if (ChatUtils.isRestrictedMode()) {
            final ViewGroup container = (LinearLayout) rootView.findViewById(R.id.container);
            container.removeView(switchAccessibilityIcon);
            container.removeView(switchShowPhoto);
            container.removeView(switchShowOffline);
            container.removeView(sortOptionLayout);
            container.removeView(rootView.findViewById(R.id.save_chat_list));
        }
    }

    /**
     * Editability of the offline switch, the accessibility switch and the sort row follows whether
     * the IM config enables the buddy list.
     */
    private boolean isSettingsEditable() {
        return JcfServiceManager.getInstance().getConfigManager().getImDelegate().isBuddyListEnabled();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SingleChoiceDialog.ChoiceResult choiceResult) {
        // Results from other single-choice dialogs on the bus are ignored by their tag.
        if (choiceResult.getTag().equals("sort_contact")) {
            final BuddyListContactDelegate buddyListDelegate = JcfServiceManager.getInstance().getContactManager().getBuddyListDelegate();
            // Index 0 sorts by name and 1 by presence, matching getSortOptionLabel; any other
            // index changes nothing. After storing, the buddy list is resorted and the label
            // reread from the stored value.
            switch (choiceResult.getSelectedIndex()) {
                case 0:
                    JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().setSortingContactMethod(0);
                    buddyListDelegate.resortContacts();
                    sortOptionText.setText(getSortOptionLabel());
                    break;
                case 1:
                    JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().setSortingContactMethod(1);
                    buddyListDelegate.resortContacts();
                    sortOptionText.setText(getSortOptionLabel());
                    break;
            }
        }
    }

    private String getSortOptionLabel() {
        // Any stored value other than 1 shows the by-name label; for example, 2 reads as by name.
        switch (JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().getSortingContactMethod()) {
            case 0:
                return getString(R.string.sort_contacts_by_name);
            case 1:
                return getString(R.string.sort_contacts_by_presence);
            default:
                return getString(R.string.sort_contacts_by_name);
        }
    }

    private void showSortOptionDialog() {
        SingleChoiceDialog.Builder dialogBuilder = new SingleChoiceDialog.Builder();
        // Preselects the stored method as the index, so the order of the choices array must match
        // the 0/1 mapping in onEvent. The dialog tag is what onEvent filters on.
        dialogBuilder.setTitle(getString(R.string.sort_contacts_option_title))
                .setChoices(getResources().getStringArray(R.array.sort_contacts_options))
                .setSelectedIndex(JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().getSortingContactMethod())
                .setDialogTag("sort_contact");

        final SingleChoiceDialog singleChoiceDialog = dialogBuilder.build();
        singleChoiceDialog.show(getChildFragmentManager(), "sort_contact");
    }

    private void setSaveChatList(boolean status) {
        // The flag is stored as its string form, "true" or "false".
        imConfig.setAutoSaveChatList(String.valueOf(status));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes and syncs only on an actual change: with stored true and pending false it stores
        // false and starts a sync, while equal values do nothing.
        final boolean enabled = displaySettings.isShowContactInNativeSetting();
        if (nativeContactEnabled != enabled) {
            displaySettings.setShowContactInNative(nativeContactEnabled);
            JcfServiceManager.getInstance().getContactManager().getRefreshDelegate().startSync();
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Only the sort row is given this listener, and only when settings are editable.
        switch (id) {
            case R.id.sort_contacts_option_layout:
                showSortOptionDialog();
                break;
        }
    }
}
