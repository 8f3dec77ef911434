/*
 * Keeps the call screen's action-bar menu in step with the current call and audio route. The host
 * first calls inflateMenu, which caches the devices, layout, participant-list and FECC items;
 * refresh and updateActionBarIcon do nothing until then. refresh asks the conversation delegate
 * which items apply, and sets their visibility, titles and icons. Clicks come in through
 * onMenuItemSelected. A devices click either flips the route directly or opens an
 * AudioDevicePopup. A FECC click flips a local flag and posts it on the EventDispatcher. The
 * participant-list icon is built from two stored flags, so either setter can be called alone.
 */
package com.cisco.jabber.telephony.call.callinprogress;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.telephonyservicemodule.ConferenceLayout;
import com.cisco.jabber.jcf.telephonyservicemodule.VoiceCallState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.audio.AudioServiceManager;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.utils.Logger;

import app.compat.AudioRouteState;
import app.state.model.BooleanHolder;
import events.EventDispatcher;
import app.startup.DynamicUIUtil;

/**
 * Menu controller for managing menu items on call screens.
 */
public final class CallMenuController {

    /**
     * Model names compared exactly, case included, with Build.MODEL in isTabletModel.
     */
    private static final String[] TABLET_MODELS = new String[]{"SM-T311", "SM-T315", "SM-T211", "SM-T215", "SM-T231",
            "SM-T235", "SM-T321", "SM-T325", "SM-T335", "SM-T705", "SM-T111", "SM-T2556", "SM-T2558", "SM-T705C",
            "GT-N5100", "GT-N5120"};

    private final Activity activity;
    private final AudioServiceManager audioService;
    /**
     * Built on first use and reused by showDevicesPopup. reset clears it so the next popup is
     * built again.
     */
    private AudioDevicePopup devicesPopup;

    private MenuItem devicesItem;
    private MenuItem feccItem;
    private MenuItem layoutItem;
    private MenuItem participantListItem;

    /**
     * Local FECC on/off flag. toggleFecc flips it, and each FECC event posted by this class is
     * derived from it.
     */
    private boolean feccEnabled = false;
    /**
     * Computed once per instance from isTabletModel. When true it counts as an extra audio device
     * and changes which titles and icons are used.
     */
    private boolean isTablet = isTabletModel();

    /**
     * Stored so refresh and setParticipantListAltIcon can rebuild the icon when only the other
     * flag changes.
     */
    private boolean participantListOn = false;

    /**
     * Chooses the alternate participant-list icon set. Together with participantListOn it picks
     * one of four drawables.
     */
    private boolean participantListAlt = false;

    /**
     * Constructor.
     *
     * @param activity host activity
     */
    /*package*/ CallMenuController(Activity activity) {
        this.activity = activity;
        // Cached once at construction and used by the counting and icon methods.
        audioService = JcfServiceManager.getInstance().getAudioServiceManager();
    }

    /**
     * Estimates how many routes the user can pick from. The base is 1, or 2 when Bluetooth is
     * available, and a wired headset or isTablet adds one. For example, Bluetooth with no headset
     * on a device where isTablet is false gives 2. Adding a wired headset gives 3.
     */
    private int countAudioDevices() {
        int count;
        if (audioService.isBluetoothAvailable()) {
            count = 2;
        } else {
            count = 1;
        }
        if (audioService.isWiredHeadsetConnected() || isTablet) {
            count++;
        }
        return count;
    }

    // True for every non-tablet device and for the listed tablet models.
    private static boolean isTabletModel() {
        // Every device that DynamicUIUtil does not report as a tablet returns true here, so only
        // reported tablets are checked against the model list.
        if (!DynamicUIUtil.isTabletDevice()) {
            return true;
        }
        final String model = Build.MODEL;
        for (String m : TABLET_MODELS) {
            if (m.equals(model)) {
                return true;
            }
        }
        return false;
    }

    private void onDevicesItemClicked(View anchor) {
        // With two or fewer routes a click toggles directly and no popup is shown. From three
        // routes up the user picks from the popup.
        if (countAudioDevices() <= 2) {
            switchAudioDevice();
        } else {
            showDevicesPopup(anchor);
        }
    }

    /*package*/ void showDevicesPopup(View anchor) {
        Logger.debug(Logger.LoggerModule.TELEPHONY,
                this,
                "showActionItemDevicesPopUp",
                "show Action Item Device Popup");
        // The listener is attached only when the popup is created, so a reused popup keeps routing
        // through the same audioService.
        if (null == devicesPopup) {
            devicesPopup = new AudioDevicePopup(activity);
            devicesPopup.setListener(new AudioDevicePopup.DeviceSelectListener() {
                @Override
                public void onDeviceSelected(AudioServiceManager.AudioDevice device) {
                    Logger.debug(Logger.LoggerModule.AUDIO_ROUTE,
                            this,
                            "showActionBarDevicesPopUp",
                            "Current device : %s",
                            device);
                    // Maps the chosen device onto the matching route call. Any other enum value is
                    // ignored and leaves the route as it is.
                    switch (device) {
                        case BLUETOOTH_HEADSET:
                            audioService.routeToBluetooth();
                            break;
                        case SPEAKER:
                            audioService.routeToSpeaker();
                            break;
                        case PHONE_OR_HEADSET:
                            audioService.routeToPhone();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        devicesPopup.showDeviceMenu(anchor);
    }

    private void switchAudioDevice() {
        Logger.debug(Logger.LoggerModule.TELEPHONY,
                this,
                "switchActionItemDevicesAudio",
                "switch Action Item Device Audio");
        AudioServiceManager audioServiceManager = JcfServiceManager.getInstance().getAudioServiceManager();
        // A two-state toggle: from speaker it goes to Bluetooth when available, otherwise to the
        // phone. From anything else it goes to speaker.
        if (audioServiceManager.isSpeakerOn()) {
            if (audioServiceManager.isBluetoothAvailable()) {
                audioServiceManager.routeToBluetooth();
            } else {
                audioServiceManager.routeToPhone();
            }
        } else {
            audioServiceManager.routeToSpeaker();
        }
    }

    private void toggleFecc() {
        feccEnabled = !feccEnabled;
        updateFeccItemState(feccEnabled);
        // Tells other parts of the app the new FECC state. updateFeccItemVisibility posts the same
        // kind of event.
        EventDispatcher.getInstance().post(new BooleanHolder(feccEnabled));
    }

    private void updateLayoutIcon(final ConferenceLayout layout) {
        if (null == layoutItem) {
            return;
        }
        // fromConferenceLayout returns null for layouts with no matching LayoutType. Those only
        // log a warning, and the item keeps its previous icon and title.
        final LayoutType layoutType = LayoutType.fromConferenceLayout(layout);
        if (layoutType != null) {
            Logger.debug(Logger.LoggerModule.TELEPHONY,
                    this,
                    "updateActiveControlIcon",
                    "layout = " + layoutType.toString());
            layoutItem.setIcon(layoutType.getIcResId());
            // The title reads as "<layout name>, <call layout label>", and
            // updateLayoutItemFromDelegate builds it the same way.
            layoutItem.setTitle(activity.getString(layoutType.getStrResId()) + ", " + activity.getString
                    (R.string.call_progress_call_layout));
        } else {
            Logger.warn(Logger.LoggerModule.TELEPHONY, this, "updateActiveControlIcon",
                    "Not supported layout: " + layout);
        }
    }

    private void updateLayoutItemFromDelegate(TelephonyConversationDelegate conversationDelegate) {
        if (null == layoutItem) {
            return;
        }
        layoutItem.setIcon(conversationDelegate.getCustomLayout().getIconResId());
        layoutItem.setTitle(activity.getString(conversationDelegate.getCustomLayout().getStringResId()) + ", "
                + activity.getString(R.string.call_progress_call_layout));
    }

    private void updateMenuItems(TelephonyConversationDelegate conversationDelegate, Context context) {
        // FECC is shown only while the call is Connected and the delegate reports FECC support. In
        // every other state it is hidden.
        if (VoiceCallState.Connected.equals(conversationDelegate.getCallState())
                && (conversationDelegate.isFeccSupported())) {
            updateFeccItemVisibility(true);
        } else {
            updateFeccItemVisibility(false);
        }
        // The participant list needs a conference that is not restricted and not in desk phone
        // mode.
        boolean participantListCap = !conversationDelegate.isParticipantListRestricted()
                && !conversationDelegate.isDeskPhoneMode()
                && conversationDelegate.isConference();
        updateParticipantItemVisibility(participantListCap);

        // Audio routing is hidden in desk phone mode.
        updateDeviceItemVisibility(!conversationDelegate.isDeskPhoneMode());

        // The layout item appears when a custom layout is active or the conference supports
        // layouts.
        final boolean layoutCap = (conversationDelegate.isCustomLayoutActive()
                || conversationDelegate.isConferenceLayoutSupported());
        updateLayoutItemVisibility(layoutCap,conversationDelegate);
    }

    private void updateDeviceItemVisibility(boolean enable) {
        // Hiding an item that is already hidden is skipped, which also avoids logging. Showing
        // always goes on, so the title and icon are refreshed on every refresh.
        if (!enable && !devicesItem.isVisible()) {
            return;
        }
        Logger.debug(Logger.LoggerModule.TELEPHONY,
                this,
                "updateDeviceItemCap",
                "enable = %s",
                enable);
        if (enable) {
            devicesItem.setVisible(true);
            // Brings the title, icon and enabled state up to date with the current route each time
            // the item is shown.
            updateActionBarIcon();
        } else {
            devicesItem.setVisible(false);
        }
    }

    private void updateFeccItemVisibility(boolean enable) {
        // Same early return as the devices item. When it is taken, no FECC event is posted.
        if (!enable && !feccItem.isVisible()) {
            return;
        }

        Logger.debug(Logger.LoggerModule.TELEPHONY,
                this,
                "updateFeccItemCap",
                "enable = %s",
                enable);
        if (enable) {
            feccItem.setVisible(true);
            updateFeccItemState(feccEnabled);
        } else {
            if (null != feccItem) {
                feccItem.setVisible(false);
            }
        }
        // FECC is reported as active only when the item is visible and the local flag is on.
        // Hiding the item therefore posts false even if feccEnabled stays true.
        EventDispatcher.getInstance().post(new BooleanHolder(enable && feccEnabled));
    }

    /**
     * true shows the "disable" title with the selected icon, and false shows the "enable" title
     * with the normal icon.
     */
    private void updateFeccItemState(boolean state) {
        if (state) {
            feccItem.setTitle(R.string.fecc_title_disable);
            feccItem.setIcon(R.drawable.ic_fecc_selected);
        } else {
            feccItem.setTitle(R.string.fecc_title_enable);
            feccItem.setIcon(R.drawable.ic_fecc_normal);
        }
    }

    private void updateLayoutItemVisibility(boolean enable, TelephonyConversationDelegate conversationDelegate) {
        Logger.debug(Logger.LoggerModule.TELEPHONY,
                this,
                "updateLayoutControlItemCap",
                "enable = " + enable);
        if (null == layoutItem) {
            return;
        }
        // Visibility is set before the content. When enable is false, the title and icon are left
        // unchanged.
        layoutItem.setVisible(enable);
        if (enable) {
            if (conversationDelegate.isCustomLayoutActive()) {
                updateLayoutItemFromDelegate(conversationDelegate);
            } else {
                updateLayoutIcon(conversationDelegate.getConferenceLayout());
            }
        }
    }

    /**
     * Used when three or more routes exist. Bluetooth and speaker get their own labels. For any
     * other device, the label depends on a wired headset, then on isTablet, with speaker used in
     * the last case.
     */
    private void updateDeviceItemMultiDevice(AudioServiceManager.AudioDevice currentDevice) {
        if (currentDevice == AudioServiceManager.AudioDevice.BLUETOOTH_HEADSET) {
            devicesItem.setTitle(activity.getString(R.string.call_progress_device, activity.getString(R.string
                    .call_progress_bluetooth)));
            devicesItem.setIcon(R.drawable.ic_audio_bluetooth_on);
        } else if (currentDevice == AudioServiceManager.AudioDevice.SPEAKER) {
            devicesItem.setTitle(activity.getString(R.string.call_progress_device, activity.getString(R.string
                    .call_progress_speaker)));
            devicesItem.setIcon(R.drawable.ic_audio_speaker_on);
        } else {
            if (audioService.isWiredHeadsetConnected()) {
                devicesItem.setTitle(activity.getString(
                        R.string.call_progress_device, activity.getString(R.string.call_progress_phone)));
                devicesItem.setIcon(R.drawable.ic_audio_headset_on);
            } else {
                if (isTablet) {
                    devicesItem.setTitle(activity.getString(R.string.call_progress_device,
                            activity.getString(R.string.call_progress_phone)));
                    devicesItem.setIcon(R.drawable.ic_audio_phone_on);
                } else {
                    devicesItem.setTitle(activity.getString(R.string.call_progress_device, activity.getString(R
                            .string.call_progress_speaker)));
                    devicesItem.setIcon(R.drawable.ic_audio_speaker_on);
                }
            }
        }
    }

    /**
     * Used when two or fewer routes exist, so the item acts as a speaker on/off switch. On a
     * device where isTablet is false and with no headset or Bluetooth, it shows a fixed speaker
     * label and is disabled.
     */
    private void updateDeviceItemSingleDevice(AudioServiceManager.AudioDevice currentDevice) {
        if (isTablet) {
            if (currentDevice == AudioServiceManager.AudioDevice.SPEAKER) {
                devicesItem.setTitle(activity.getString(R.string.call_progress_device, activity.getString(R.string
                        .call_progress_speaker_on)));
                devicesItem.setIcon(R.drawable.ic_audio_speaker_on);
            } else {
                devicesItem.setTitle(activity.getString(R.string.call_progress_device, activity.getString(R.string
                        .call_progress_speaker_off)));
                devicesItem.setIcon(R.drawable.ic_audio_speaker);
            }
        } else {
            if (audioService.isWiredHeadsetConnected() || audioService.isBluetoothAvailable()) {
                if (currentDevice == AudioServiceManager.AudioDevice.SPEAKER) {
                    devicesItem.setTitle(activity.getString(R.string.call_progress_device, activity.getString(R.string
                            .call_progress_speaker_on)));
                    devicesItem.setIcon(R.drawable.ic_audio_speaker_on);
                } else {
                    devicesItem.setTitle(activity.getString(R.string.call_progress_device, activity.getString(R.string
                            .call_progress_speaker_off)));
                    devicesItem.setIcon(R.drawable.ic_audio_speaker);
                }
            } else {
                devicesItem.setTitle(activity.getString(R.string.call_progress_speaker));
                devicesItem.setIcon(R.drawable.ic_audio_speaker_on);
                // updateActionBarIcon calls setEnabled(true) before it gets here, so the item is
                // enabled again once a headset or Bluetooth appears.
                devicesItem.setEnabled(false);
            }
        }
    }

    private void updateParticipantItemVisibility(boolean enable) {
        // Does nothing when the visibility already matches, so repeated refreshes don't log.
        if (enable == participantListItem.isVisible()) {
            return;
        }
        Logger.debug(Logger.LoggerModule.TELEPHONY,
                this,
                "updateParticipantListItemCap",
                "enable = %s",
                enable);
        participantListItem.setVisible(enable);
    }

    /**
     * Reset internal states.
     */
    public void reset() {
        hidePopupMenus();
        // Dropping the reference makes showDevicesPopup build a new popup, with a new listener,
        // next time.
        devicesPopup = null;
    }

    /**
     * Hide popup menus.
     */
    public void hidePopupMenus() {
        Logger.debug(Logger.LoggerModule.TELEPHONY,
                this,
                "hidePopupMenus",
                "hidePopupMenus");
        // Only releases the popup. The reference is kept so it can be shown again unless reset
        // clears it.
        if (null != devicesPopup) {
            devicesPopup.release();
        }
    }

    /**
     * Called when menu is inflated.
     *
     * @param menu     menu
     * @param inflater inflater
     */
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.call_conversation, menu);
        // These cached items are what every other method works on. Each findItem result depends on
        // the ids present in R.menu.call_conversation.
        devicesItem = menu.findItem(R.id.actionbar_devices);
        layoutItem = menu.findItem(R.id.actionbar_call_layout_switcher);
        participantListItem = menu.findItem(R.id.actionbar_participant_list);
        feccItem = menu.findItem(R.id.actionbar_fecc);
    }

    /**
     * Called when a menu item is selected.
     *
     * @param menuItem menu item
     * @return true if handled, otherwise false
     */
    public boolean onMenuItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.actionbar_devices: {
                Logger.infoTagged(Logger.LoggerModule.TELEPHONY,
                        "MenuController",
                        "OnOptionsItemSelected::devices",
                        "[Jabber].[UI_ACTION].[CLICK]");
                // The popup is anchored to the view the activity holds for this menu id.
                onDevicesItemClicked(activity.findViewById(R.id.actionbar_devices));
                return true;
            }
            case R.id.actionbar_participant_list: {
                Logger.infoTagged(Logger.LoggerModule.TELEPHONY,
                        "MenuController",
                        "OnOptionsItemSelected::participant_list",
                        "[Jabber].[UI_ACTION].[CLICK]");

                // Only logs. Returning true marks the click as handled.
                return true;
            }
            case R.id.actionbar_fecc: {
                Logger.infoTagged(Logger.LoggerModule.TELEPHONY,
                        "MenuController",
                        "OnOptionsItemSelected::fecc_toggle",
                        "[Jabber].[UI_ACTION].[CLICK]");
                toggleFecc();
                return true;
            }
            default: {
                // Unknown ids return false so the host can handle them.
                return false;
            }
        }
    }

    /**
     * Set participant list icon.
     *
     * @param on true for on, otherwise false
     */
    public void setParticipantListIcon(boolean on) {
        participantListOn = on;
        if (null != participantListItem) {
            if (participantListAlt) {
                // Each setter stores its own flag and reads the other one. For example, on=true
                // with participantListAlt=true selects the alternate "on" drawable.
                participantListItem.setIcon(on ? R.drawable.ic_call_participants_alt_on : R.drawable.ic_call_participants_alt);
            } else {
                participantListItem.setIcon(on ? R.drawable.ic_call_participants_on : R.drawable.ic_call_participants);
            }
        }
    }

    /**
     * Set participant list icon.
     *
     * @param alt true for alternative icon, otherwise false
     */
    public void setParticipantListAltIcon(boolean alt) {
        participantListAlt = alt;
        if (null != participantListItem) {
            if (participantListOn) {
                participantListItem.setIcon(alt ? R.drawable.ic_call_participants_alt_on : R.drawable.ic_call_participants_on);
            } else {
                participantListItem.setIcon(
                        alt ? R.drawable.ic_call_participants_alt : R.drawable.ic_call_participants);
            }
        }
    }

    /**
     * Refresh menu items and related UI elements.
     */
    public void refresh(TelephonyConversationDelegate conversationDelegate) {
        // Nothing happens until inflateMenu has cached the items. Only devicesItem is checked, and
        // the other items are assumed to be set along with it.
        if (null == devicesItem) {
            return;
        }
        // Any open device popup is closed first, so it can't stay up over routes that no longer
        // match.
        hidePopupMenus();
        updateMenuItems(conversationDelegate, activity);
        // Applies both stored participant-list flags again after the visibility update.
        setParticipantListIcon(participantListOn);
        setParticipantListAltIcon(participantListAlt);
    }

    /**
     * Update layout item if necessary.
     */
    public void updateLayoutItem(TelephonyConversationDelegate conversationDelegate) {
        // Unlike updateLayoutItemVisibility, this changes only the icon and title and leaves
        // visibility alone.
        if (conversationDelegate.isCustomLayoutActive()) {
            updateLayoutItemFromDelegate(conversationDelegate);
        } else if (conversationDelegate.isConferenceLayoutSupported()) {
            updateLayoutIcon(conversationDelegate.getConferenceLayout());
        }
    }

    /**
     * Update action bar icon.
     */
    public void updateActionBarIcon() {
        if (null == devicesItem) {
            return;
        }
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "updateActionBarIcon", "update actionBar icon");
        int deviceCount = countAudioDevices();
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "updateActionBarIcon",
                "available audio devices count:%d", deviceCount);

        final AudioServiceManager.AudioDevice currentDevice = audioService.getCurrentDevice();

        // When route selection is disabled, the devices item is hidden, and it stays hidden until
        // updateDeviceItemVisibility(true) shows it again.
        if (!AudioRouteState.isRouteSelectionDisabled()) {
            devicesItem.setEnabled(true);
            // Uses the same cutoff of two as onDevicesItemClicked, so the label matches what a
            // click will do.
            if (deviceCount <= 2) {
                updateDeviceItemSingleDevice(currentDevice);
            } else {
                updateDeviceItemMultiDevice(currentDevice);
            }
        } else {
            devicesItem.setVisible(false);
        }
    }
}
