/*
 * Builds the vibration settings screen from the account's feature flags and saves each switch
 * change through the settings delegate. onCreateView binds the three containers and the delegate,
 * then setupOptions decides which rows appear. Switches come from addSwitch, which tags each one
 * with its title resource id. Other rows come from addChannelHeader and open the settings for a
 * named channel. When a switch flips, onCheckedChanged reads that tag back to pick the matching
 * setter, so the tags and the switch cases must use the same string resource ids.
 */
package com.cisco.jabber.setting;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import app.compat.ViewUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.SettingsDelegate;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.IntentUtils;
import com.cisco.jabber.widget.SwitchCompatView;

public class VibrationSettingsFragment extends BaseSettingFragment implements SwitchCompatView.OnCheckedChangeListener {
    /**
     * Receives the vibration switches and channel rows built by setupOptions.
     */
    private LinearLayout vibrationOptionContainer;
    /**
     * Wraps the whole silent-mode section and is hidden when its switch is not added.
     */
    private LinearLayout silentOptionContainer;
    /**
     * Holds the turn-off-vibration-when-calling switch.
     */
    private LinearLayout silentVibrateContainer;
    /**
     * Source of the initial switch states and target of every change; assigned in onCreateView
     * before setupOptions runs.
     */
    private SettingsDelegate featureSettings;

    /**
     * Adds a clickable row titled with the given string resource that hands the channel id to
     * IntentUtils.openChannelSettings instead of holding a switch. The row is always appended to
     * vibrationOptionContainer.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void addChannelHeader(int title, final String channel) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        ViewGroup parent = vibrationOptionContainer;

        // Inflated with the parent for layout params but not attached, so it is added explicitly
        // at the end.
        View item = inflater.inflate(R.layout.item_pref_header, parent, false);
        TextView titleTextView = (TextView) ViewUtils.requireViewById(item, androidx.loader.R.id.title);


        View summaryPanel = item.findViewById(R.id.summary_panel);
        // The header layout has a summary area that these rows never use.
        summaryPanel.setVisibility(View.GONE);

        titleTextView.setText(title);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.openChannelSettings(getContext(), channel);
            }
        });

        parent.addView(item);
    }

    /**
     * Inflates a SwitchCompatView from the given layout, sets its title and state, and appends it
     * to parent. The title resource id doubles as the tag that onCheckedChanged switches on.
     */
    private void addSwitch(int layoutId, int title, boolean checked, ViewGroup parent) {
        SwitchCompatView switchCompatView = (SwitchCompatView) View.inflate(parent.getContext(), layoutId, null);
        switchCompatView.setTitleText(title);
        switchCompatView.setChecked(checked);
        switchCompatView.setTag(title);
        // Registered after setChecked, so setting the initial state cannot reach onCheckedChanged
        // and write the same value back.
        switchCompatView.setOnCheckedChangeListener(this);
        parent.addView(switchCompatView);
    }

    private void setupOptions() {
        // Each flag is read once per setupOptions call, so the rows reflect the configuration at
        // view creation and are not rebuilt afterwards.
        boolean softPhone = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isTelephonyEnabled();
        boolean cellPhone = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isCellPhoneEnabled();
        boolean enableMessaging = JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImEnabled();
        boolean isVoicemailServiceEnabled = JcfServiceManager.getInstance().getConfigManager().getVoicemailConfigDelegate().isVoicemailEnabled();
        int eccAvailability = JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet().getStatus();

        boolean mediaServiceEnabled = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isTelephonyEnabled();
        // Voice rows count as available for any telephony feature status other than 2003.
        boolean isVoiceServiceAvailable = eccAvailability != 2003;

        // The chat-related items appear only when enableMessaging is true.
        if (enableMessaging) {
            // This reads the same telephony flag as softPhone, so the send-chats switch and
            // receive-chats row need both messaging and telephony enabled.
            if (mediaServiceEnabled) {
                addSwitch(R.layout.item_pref_header_switch, R.string.send_chats_setting,
                        featureSettings.isSendChatsVibrations(),
                        vibrationOptionContainer);

                addChannelHeader(R.string.receive_chats_setting, "receive_chat_channel");
            }

            // The chat-request row appears whenever chat requests are not disabled, even without
            // telephony.
            if (!ChatUtils.isChatRequestDisabled()) {
                addChannelHeader(R.string.receive_requests_setting, "receive_request_channel");
            }

        }
        // Example: softPhone false, cellPhone true and a status of 1 show the calls switch, while
        // a status of 2003 hides it whatever the phone flags are.
        if ((softPhone || cellPhone) && isVoiceServiceAvailable) {
            addSwitch(R.layout.item_pref_header_switch, R.string.receive_calls_setting,
                    featureSettings.isReceiveCallsVibrations(),
                    vibrationOptionContainer);
        }
        // The voicemail row needs the softphone flag, so a setup with only a cell phone never
        // shows it.
        if (isVoicemailServiceEnabled && softPhone) {
            addChannelHeader(R.string.receive_voicemails_setting, "receive_voicemail_channel");
        }
        // The silent option needs messaging disabled and a phone service. Otherwise the whole
        // silent section is hidden, not just its switch.
        if (!enableMessaging && (softPhone || cellPhone)) {

            addSwitch(R.layout.item_pref_header_switch, R.string.turnoff_vibration_when_calling,
                    featureSettings.isVibrationOffOnCall(),
                    silentVibrateContainer);

        } else {
            silentOptionContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Binds the containers and the delegate first because setupOptions reads all of them and would
     * otherwise hit null fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_vibration, container, false);
        {
            vibrationOptionContainer = view.findViewById(R.id.settings_vibration_option);
            silentOptionContainer = view.findViewById(R.id.vibration_silent_option);
            silentVibrateContainer = view.findViewById(R.id.settings_vibrate_silent);
            featureSettings = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();
        }

        setTitleRes(R.string.vibrations_setting);
        setupOptions();

        return view;
    }

    /**
     * Only views from addSwitch register this listener, so the tag is always the Integer title id
     * and the cast holds.
     */
    @Override
    public void onCheckedChanged(View view, boolean isChecked) {
        int titleRes = (int) view.getTag();
        // Each case writes one delegate setting, and an id without a case is ignored.
        switch (titleRes) {
            case R.string.send_chats_setting:
                featureSettings.setSendChatsVibrations(isChecked);
                break;
            case R.string.receive_calls_setting:
                featureSettings.setReceiveCallsVibrations(isChecked);
                break;
            case R.string.receive_chats_setting:
                featureSettings.setReceiveChatsVibrations(isChecked);
                break;
            case R.string.receive_requests_setting:
                featureSettings.setReceiveRequestsVibrations(isChecked);
                break;
            case R.string.receive_voicemails_setting:
                featureSettings.setReceiveVoicemailsVibrations(isChecked);
                break;
            case R.string.turnoff_vibration_when_calling:
                featureSettings.setVibrationOffOnCall(isChecked);
                break;
        }
    }
}
