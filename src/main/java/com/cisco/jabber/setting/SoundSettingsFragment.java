/*
 * Builds the sound settings screen from the current configuration. onCreateView finds the
 * container layouts and fetches the settings delegate, then updateSoundOptions adds switch rows,
 * notification-channel rows and a call ringtone row, depending on IM, telephony, voicemail and
 * managed-config state. Each switch is tagged with its title resource, so onCheckedChanged can
 * route a toggle to the matching setting. The two ringtone dialogs record that they are open in
 * flags, which onSaveInstanceState stores and restoreDialogState reads to reopen the same dialog
 * after the fragment is recreated.
 */
package com.cisco.jabber.setting;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.SettingsDelegate;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.IntentUtils;
import com.cisco.jabber.widget.SwitchCompatView;
import telemetry.TelemetryEvent;
import telemetry.TelemetryReporter;
import app.compat.ViewUtils;

public class SoundSettingsFragment extends BaseSettingFragment implements SwitchCompatView.OnCheckedChangeListener {

    /**
     * Each flag is true from the moment its ringtone dialog is built until its OK or Cancel button
     * runs. restoreDialogState checks the alert flag first, so if both are set only the alert
     * dialog reopens.
     */
    private boolean alertDialogShown = false, callDialogShown = false;

    /**
     * The name arrays and the telemetry arrays are parallel and indexed by ringtone number. One
     * index gives both the label shown in the row and the tone name sent in telemetry.
     */
    private String[] alertRingtoneNames;
    private String[] callRingtoneNames;
    private String[] callRingtoneTelemetryNames;
    private String[] alertRingtoneTelemetryNames;
    private TextView alertRingtoneText;
    private TextView callRingtoneText;

    /**
     * Assigned in onCreateView before updateSoundOptions runs. Every read of a current value and
     * every write from a switch or dialog goes through this delegate.
     */
    private SettingsDelegate settings;
    /**
     * soundOptionLayout holds the switch and channel rows. The silent and ringtone layouts are
     * section wrappers that are shown or hidden, and silentSoundLayout and ringtoneOptionLayout
     * hold their rows.
     */
    private LinearLayout soundOptionLayout;
    private LinearLayout silentOptionLayout;
    private LinearLayout silentSoundLayout;
    private LinearLayout ringtoneLayout;
    private LinearLayout ringtoneOptionLayout;

    /**
     * Requires API level O, where notification channels exist. Clicking the row opens the system
     * settings for the given channel id. The row has no switch, so onCheckedChanged never fires
     * for it.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void addChannelHeader(int title, final String channelId) {
        final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        final View view =
                layoutInflater.inflate(R.layout.item_pref_header, soundOptionLayout, false);
        final TextView titleView = ViewUtils.requireViewByIdOrThrow(view, androidx.loader.R.id.title);

        final View summaryView = view.findViewById(R.id.summary_panel);
        // Only the title is shown on a channel row; its summary panel stays hidden.
        summaryView.setVisibility(View.GONE);

        titleView.setText(title);

        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentUtils.openChannelSettings(getContext(), channelId);
                    }
                });

        soundOptionLayout.addView(view);
    }

    /**
     * Inflates a switch row and stores the title resource id as its tag. onCheckedChanged casts
     * that tag back to an int to pick the setting, so the tag must stay the title id.
     */
    private void addSwitchItem(int layoutId,
                               int title,
                               int summary,
                               boolean checked,
                               ViewGroup viewGroup) {
        SwitchCompatView switchView = (SwitchCompatView) View.inflate(viewGroup.getContext(), layoutId, null);
        switchView.setTitleText(title);
        switchView.setChecked(checked);
        switchView.setTag(title);
        // Callers pass -1 for no summary. Real resource ids are positive, so the summary is
        // skipped.
        if (summary > 0) {
            switchView.setSummaryText(summary);
        }
        // The fragment itself receives every toggle, and routes it by tag.
        switchView.setOnCheckedChangeListener(this);
        viewGroup.addView(switchView);
    }

    /**
     * Builds the call ringtone row and fills callRingtoneNames and callRingtoneTelemetryNames,
     * which the call dialog later indexes. The stored ringtone index is used directly as an array
     * index, so it must lie within the chosen array or the lookup throws.
     */
    private View createRingtoneItem() {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view =
                layoutInflater.inflate(R.layout.item_pref_header, ringtoneOptionLayout, false);

        TextView titleView = view.findViewById(androidx.loader.R.id.title);
        callRingtoneText = view.findViewById(R.id.summary);
        titleView.setText(R.string.call_ringtone);

        // The tablet and phone arrays must match the ones showCallRingtoneDialog picks, so that a
        // dialog index and a label index refer to the same tone.
        if (isTablet()) {
            callRingtoneNames = getResources().getStringArray(R.array.tablet_ringtone_choices);
            callRingtoneTelemetryNames =
                    getResources().getStringArray(R.array.tablet_ringtone_telemetry_choices);
        } else {
            callRingtoneNames = getResources().getStringArray(R.array.phone_ringtone_choices);
            callRingtoneTelemetryNames =
                    getResources().getStringArray(R.array.phone_ringtone_telemetry_choices);
        }
        int index = settings.getCallRingtone();
        callRingtoneText.setText(callRingtoneNames[index]);

        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCallRingtoneDialog();
                    }
                });

        // The ringtone row reuses the header layout but hides its status icon.
        ImageView statusIcon = view.findViewById(R.id.status_icon);
        statusIcon.setVisibility(View.GONE);
        return view;
    }

    /**
     * The order matters. settings must be set before updateSoundOptions reads it.
     * restoreDialogState runs last because a reopened call dialog writes to callRingtoneText and
     * reads callRingtoneNames, and createRingtoneItem assigns both.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_sound, container, false);

        soundOptionLayout = (LinearLayout) view.findViewById(R.id.settings_sound_option);
        silentOptionLayout = (LinearLayout) view.findViewById(R.id.settings_silent_option);
        silentSoundLayout = (LinearLayout) view.findViewById(R.id.settings_sound_slient);
        ringtoneLayout = (LinearLayout) view.findViewById(R.id.settings_ringtone);
        ringtoneOptionLayout = (LinearLayout) view.findViewById(R.id.settings_sound_ringtone_option);

        settings = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();

        setTitleRes(R.string.sounds_setting);
        updateSoundOptions();

        restoreDialogState(savedInstanceState);

        return view;
    }

    /**
     * Appends rows without clearing the containers first, and is called once from onCreateView.
     * Each call reads its service flags through JcfServiceManager again rather than caching them.
     */
    private void updateSoundOptions() {
        final boolean callServiceAvailable =
                JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isTelephonyEnabled();

        final boolean callServiceRegistered =
                JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isTelephonyAccountValid();

        final boolean managedConfig =
                JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isManagedConfig();

        final boolean voicemail_enabled = JcfServiceManager.getInstance().getConfigManager().getVoicemailConfigDelegate().isVoicemailEnabled();
        int phoneMode = JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet().getStatus();
        // the receive-calls option is hidden in phone mode 2003
        boolean show_call = phoneMode != 2003;
        final boolean im_available = JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImEnabled();

        // Under managed config, the send-chats switch and the chat and request channel rows are
        // all left out.
        if (!managedConfig) {
            if (im_available) {
                addSwitchItem(R.layout.item_pref_header_switch,
                        R.string.send_chats_setting,
                        -1,
                        settings.isSendChatsSounds(),
                        soundOptionLayout);

                addChannelHeader(R.string.receive_chats_setting, "receive_chat_channel");
            }
            if (!ChatUtils.isChatRequestDisabled()) {
                addChannelHeader(R.string.receive_requests_setting, "receive_request_channel");
            }
        }

        // Telemetry being enabled or the account being valid is enough to show the switch, unless
        // the phone mode hides it.
        if ((callServiceAvailable || callServiceRegistered) && show_call) {
            addSwitchItem(R.layout.item_pref_header_switch,
                    R.string.receive_calls_setting,
                    -1,
                    settings.isReceiveCallsSounds(),
                    soundOptionLayout);
        }

        // Unlike the rows around it, the voicemail row needs telephony to be enabled; a valid
        // account alone does not show it.
        if (voicemail_enabled && callServiceAvailable) {
            addChannelHeader(R.string.receive_voicemails_setting, "receive_voicemail_channel");
        }

        // Example: with config not managed, telephony disabled and the account valid, the section
        // is shown and holds the mute-on-call switch.
        if (!managedConfig
                && (callServiceAvailable || callServiceRegistered)) {
            silentOptionLayout.setVisibility(View.VISIBLE);
            addSwitchItem(R.layout.item_pref_header_switch,
                    R.string.mute_sounds_when_calling,
                    -1,
                    settings.isMuteSoundOnCall(),
                    silentSoundLayout);
        } else {
            silentOptionLayout.setVisibility(View.GONE);
        }

        // The ringtone row is created in exactly the case where its section is shown, so the
        // section is never visible and empty.
        boolean showRingtone = true;
        if (!callServiceAvailable && !callServiceRegistered) {
            showRingtone = false;
        } else {
            ringtoneOptionLayout.addView(createRingtoneItem());
        }

        if (showRingtone) {
            ringtoneLayout.setVisibility(View.VISIBLE);
        } else {
            ringtoneLayout.setVisibility(View.GONE);
        }
    }

    /**
     * On first creation savedInstanceState is null and the flags keep their false defaults, so no
     * dialog opens. After recreation each flag is read with false as the fallback.
     */
    private void restoreDialogState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            alertDialogShown =
                    savedInstanceState.getBoolean("isAlertShow", false);
            callDialogShown = savedInstanceState.getBoolean("isCallShow", false);
        }

        if (alertDialogShown) {
            showAlertRingtoneDialog();
        } else if (callDialogShown) {
            showCallRingtoneDialog();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones restoreDialogState reads.
        outState.putBoolean("isAlertShow", alertDialogShown);
        outState.putBoolean("isCallShow", callDialogShown);
    }

    /**
     * Stops any preview a ringtone dialog started once the screen is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        // should not stop the ringtone if the call is in progress
        if (!JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().hasActiveCall()) {
            JcfServiceManager.getInstance().getRingtoneManager().stopRingtone();
        }
    }

    @Override
    public void onCheckedChanged(View view, boolean isChecked) {
        // Unboxes the Integer tag that addSwitchItem stored. Any other tag value falls through to
        // the default case and changes nothing.
        int title = (int) view.getTag();
        switch (title) {
            case R.string.receive_chats_setting:
                settings.setReceiveChatsSounds(isChecked);
                break;
            case R.string.receive_calls_setting:
                settings.setReceiveCallsSounds(isChecked);
                break;
            case R.string.receive_requests_setting:
                settings.setReceiveRequestsSounds(isChecked);
                break;
            case R.string.receive_voicemails_setting:
                settings.setReceiveVoicemailsSounds(isChecked);
                break;
            case R.string.send_chats_setting:
                settings.setSendChatsSounds(isChecked);
                break;
            case R.string.mute_sounds_when_calling:
                settings.setMuteSoundOnCall(isChecked);
                break;
            default:
                break;
        }
    }

    /**
     * Wraps one tone name in a telemetry event under the property "tone_name" and reports it.
     */
    private void sendToneTelemetry(String eventName, String toneName) {
        TelemetryEvent event = new TelemetryEvent(eventName);
        event.addProperty("tone_name", toneName);
        TelemetryReporter.sendTelemetryEvent(event);
    }

    /**
     * Saves the current index before the dialog opens so Cancel can put it back. Tapping an item
     * plays a preview through playKeyTone. OK stops playback and refreshes the label and telemetry
     * from the index settings now reports. Cancel stops playback and restores the saved index
     * through the ringtone manager.
     */
    private void showAlertRingtoneDialog() {
        final int oldNotificationRingtone = settings.getNotificationRingtone();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The flag is set before the dialog shows, so a state save while it is open records it.
        alertDialogShown = true;
        builder.setTitle(R.string.notification_ringtone)
                .setSingleChoiceItems(
                        R.array.alert_ringtone_choices,
                        settings.getNotificationRingtone(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                JcfServiceManager.getInstance().getRingtoneManager().playKeyTone(which);
                            }
                        })
                .setPositiveButton(
                        getContext().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                JcfServiceManager.getInstance().getRingtoneManager().stopRingtone();
                                dialog.dismiss();
                                alertDialogShown = false;
                                alertRingtoneText.setText(
                                        alertRingtoneNames[settings.getNotificationRingtone()]);
                                sendToneTelemetry(
                                        "alert_tone_set",
                                        alertRingtoneTelemetryNames[
                                                settings.getNotificationRingtone()]);
                            }
                        })
                .setNegativeButton(
                        getContext().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                JcfServiceManager.getInstance().getRingtoneManager().stopRingtone();
                                JcfServiceManager.getInstance().getRingtoneManager().setRingtoneIndex(oldNotificationRingtone);
                                dialog.dismiss();
                                alertDialogShown = false;
                            }
                        });

        AlertDialog dialog = builder.show();
        // With back-press and outside-touch dismissal disabled, only the OK and Cancel buttons
        // close the dialog, and both clear the flag.
        dialog.setCancelable(false);
    }

    /**
     * Works the same way as the alert dialog, but for call ringtones. Example: with saved index 2,
     * a user who previews 4 and then cancels gets setCallRingtone(2) written back.
     */
    private void showCallRingtoneDialog() {
        final int oldCallRingtone = settings.getCallRingtone();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        callDialogShown = true;
        int resId =
                isTablet()
                        ? R.array.tablet_ringtone_choices
                        : R.array.phone_ringtone_choices;
        builder.setTitle(R.string.call_ringtone)
                .setSingleChoiceItems(
                        resId,
                        settings.getCallRingtone(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Plays the selected tone as a preview; the selection is not
                                // confirmed until OK is pressed.
                                JcfServiceManager.getInstance().getRingtoneManager().playRingtoneAt(which);
                            }
                        })
                .setPositiveButton(
                        getContext().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                JcfServiceManager.getInstance().getRingtoneManager().stopRingtone();
                                dialog.dismiss();
                                callDialogShown = false;
                                // The label and telemetry both use the index settings reports
                                // after the preview, through the arrays createRingtoneItem filled.
                                callRingtoneText.setText(
                                        callRingtoneNames[settings.getCallRingtone()]);
                                sendToneTelemetry(
                                        "ring_tone_set",
                                        callRingtoneTelemetryNames[settings.getCallRingtone()]);
                            }
                        })
                .setNegativeButton(
                        getContext().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                JcfServiceManager.getInstance().getRingtoneManager().stopRingtone();
                                settings.setCallRingtone(oldCallRingtone);
                                dialog.dismiss();
                                callDialogShown = false;
                            }
                        });

        AlertDialog dialog = builder.show();
        // Non-cancelable for the same reason as the alert dialog: callDialogShown is cleared only
        // by the buttons.
        dialog.setCancelable(false);
    }
}
