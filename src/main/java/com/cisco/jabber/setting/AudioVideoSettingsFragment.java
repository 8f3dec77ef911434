/*
 * Builds and drives the audio and video settings screen. onAttach takes the settings delegate and
 * the telephony objects from the service manager singleton, and onCreateView reads them, so attach
 * must come first. onCreateView sets each switch from its stored value and then attaches a
 * listener that writes changes back. onResume registers this fragment as call, status and
 * conversation listener and onPause removes it again, so the mute, speaker and conversation
 * callbacks only refresh the screen while it is showing. updateVideoSection is the shared refresh:
 * it dims the controls during a call and shows or hides the video rows.
 */
package com.cisco.jabber.setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyAuthenticationStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationRequestFailureReasonCode;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionFailureReason;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyService;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.SettingsDelegate;
import com.cisco.jabber.service.featuresets.TelephonyFeatureSet;
import com.cisco.jabber.service.telephony.CallController;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.widget.SwitchCompatView;
import app.telephony2.CallMuteListener;
import app.telephony2.TelephonyServiceListener;

/**
 * Most listener callbacks are left empty; only onMuteChanged, onSpeakerMuted and the no-argument
 * onConversationsChanged change the screen.
 */
public class AudioVideoSettingsFragment extends BaseSettingFragment implements CallMuteListener, TelephonyFeatureSet.TelephonyStatusListener, TelephonyServiceListener
{
    private SwitchCompatView switchAutoSendVideo;

    private SwitchCompatView switchLowBandwidth;

    private SwitchCompatView switchNeverUseSpeaker;

    private SwitchCompatView switchHighVideoQuality;

    private LinearLayout videoHeader, audioHeader;

    private LinearLayout cpuHeader;

    private TableLayout cpuScoreTable;

    private TextView cpuScoreText;

    private TextView videoUnavailableText;

    private ImageView dividerSendVideo, dividerLowBandwidth, defaultAudioDivider;

    /**
     * Holds the stored settings; onCreateView seeds the switches from it and the switch listeners
     * write back to it.
     */
    private SettingsDelegate settingsConfig;

    /**
     * Its video flag is one half of isVideoAvailable and alone decides whether the low-bandwidth
     * row stays visible.
     */
    private CallController telephonyConversations;

    /**
     * Supplies the active-conversation check that greys out controls and takes live low-bandwidth
     * changes.
     */
    private TelephonyController telephonyCallFeature;

    private TelephonyFeatureSet serviceFeatureSet;

    private TelephonyService telephonyService;

    private TextView defaultAudioSummary;

    /**
     * Labels indexed by the stored default audio device; filled only on phones, so it stays null
     * on tablets where the row is hidden.
     */
    private String[] audioOutputChoices;

    private LinearLayout defaultAudioLayout;

    @Override
    public void onAttach(@NonNull Activity activity)
    {
        super.onAttach(activity);
        settingsConfig = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();
        telephonyConversations = JcfServiceManager.getInstance().getTelephonyServiceManager().getCallController();
        telephonyCallFeature = JcfServiceManager.getInstance().getTelephony();
        serviceFeatureSet = JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet();
        telephonyService = SFHelper.getTelephonyService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_settings_audio_video, container, false);

        dividerLowBandwidth = (ImageView) rootView.findViewById(R.id.divider_low_bandwidth);
        dividerSendVideo = (ImageView) rootView.findViewById(R.id.divider_send_video);
        defaultAudioDivider = (ImageView) rootView.findViewById(R.id.default_audio_divider);

        videoHeader = (LinearLayout) rootView.findViewById(R.id.settings_video_header);
        audioHeader = (LinearLayout) rootView.findViewById(R.id.audio_header);

        switchAutoSendVideo = (SwitchCompatView) rootView.findViewById(R.id.switchAutoSendVideo);
        // Each switch is set here before its listener is attached near the end of onCreateView, so
        // seeding the state calls no listener.
        switchAutoSendVideo.setChecked(settingsConfig.isStartCallWithVideoAllowed());
        switchLowBandwidth = (SwitchCompatView) rootView.findViewById(R.id.switchLBandwidth);
        switchLowBandwidth.setChecked(settingsConfig.isLowBandwidthModeEnabled());
        switchNeverUseSpeaker = (SwitchCompatView) rootView.findViewById(R.id.switchNeverUseSpeaker);
        switchNeverUseSpeaker.setChecked(settingsConfig.isSpeakerNeverUsed());

        switchHighVideoQuality = (SwitchCompatView) rootView.findViewById(R.id.highVideoQuality);
        // The DSCP switch shows as on only when the capability allows setting it, so an enabled
        // DSCP state on a device that cannot change it still displays off.
        boolean canSetHighQualityEnabled = telephonyService.getCapabilities().getCanSetDscpEnabled();
        switchHighVideoQuality.setChecked(canSetHighQualityEnabled && telephonyService.getDscpEnabled());

        videoUnavailableText = (TextView) rootView.findViewById(R.id.videoUnavailbalDescrition);

        cpuHeader = (LinearLayout) rootView.findViewById(R.id.settings_cpu_header);
        cpuScoreText = (TextView) rootView.findViewById(R.id.cpu_score);
        cpuScoreTable = (TableLayout) rootView.findViewById(R.id.cpu_score_reference);

        defaultAudioLayout = (LinearLayout) rootView.findViewById(R.id.setting_default_audio);
        defaultAudioSummary = (TextView) rootView.findViewById(R.id.default_audio_summary);
        // Must run before setDefaultAudioVisible, because that method reads defaultAudioLayout's
        // visibility, which this call sets to GONE on tablets.
        setupDefaultAudioOutput();
        setHighQualityVisible(telephonyService.getCapabilities().getCanSetDscpEnabled());
        setDefaultAudioVisible(!isTablet());

        // The CPU score header, text and table are hidden unconditionally here.
        hideCpuScore();

        // Title reads "audio and video" when either stored video support or a P2P conversation
        // makes video available, otherwise just "audio".
        if (isVideoAvailable())
        {
            setTitleRes(R.string.audio_and_video);
        }
        else
        {
            setTitleRes(R.string.audio);
        }

        switchAutoSendVideo.setOnCheckedChangeListener(new SwitchCompatView.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(View v, boolean isChecked)
            {
                settingsConfig.setStartCallWithVideo(isChecked);
            }
        });

        switchLowBandwidth.setOnCheckedChangeListener(new SwitchCompatView.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(View v, boolean isChecked)
            {
                // The mode goes both to the stored setting and to the live telephony controller,
                // then updateVideoSection reruns so the "video unavailable" text matches the new
                // mode.
                settingsConfig.setLowBandwidthModeEnabled(isChecked);
                telephonyCallFeature.setLowBandwidthMode(isChecked);
                updateVideoSection();
            }
        });

        switchNeverUseSpeaker.setOnCheckedChangeListener(new SwitchCompatView.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(View v, boolean isChecked)
            {
                settingsConfig.setSpeakerNeverUsed(isChecked);
            }
        });

        switchHighVideoQuality.setOnCheckedChangeListener(new SwitchCompatView.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(View v, boolean isChecked)
            {
                // This switch writes straight to the telephony service; its value is not kept in
                // settingsConfig.
                telephonyService.setDscpEnabled(isChecked);
            }
        });
        return rootView;
    }

    private void hideCpuScore()
    {
        cpuHeader.setVisibility(View.GONE);
        cpuScoreText.setVisibility(View.GONE);
        cpuScoreTable.setVisibility(View.GONE);
    }

    private void hideLowBandwidthItems()
    {
        audioHeader.setVisibility(View.GONE);
        switchLowBandwidth.setVisibility(View.GONE);
        dividerLowBandwidth.setVisibility(View.GONE);
    }

    /**
     * On phones the summary shows the label at the stored device index, for example a stored 1
     * shows the second entry of the array; the index must lie inside the array.
     */
    private void setupDefaultAudioOutput()
    {
        if (!isTablet())
        {
            audioOutputChoices = getResources().getStringArray(R.array.default_audio_output_list);
            int defaultAudioDevice = settingsConfig.getDefaultAudioDevice();
            defaultAudioSummary.setText(audioOutputChoices[defaultAudioDevice]);
            defaultAudioLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showAudioOutputDialog();
                }
            });
        }
        else
        {
            defaultAudioLayout.setVisibility(View.GONE);
        }
    }

    private boolean isVideoAvailable()
    {
        // True when the call controller has video enabled or a P2P conversation can be started;
        // either one alone is enough.
        return telephonyConversations.isVideoEnabled() || telephonyCallFeature.canStartP2PConversation();
    }

    private void setSendVideoDividerVisibility(int visibilityFlag)
    {
        switchAutoSendVideo.setVisibility(visibilityFlag);
        dividerSendVideo.setVisibility(visibilityFlag);
    }

    private void setHighQualityVisible(boolean isVisible)
    {
        int visibleFlag = isVisible ? View.VISIBLE : View.GONE;
        switchHighVideoQuality.setVisibility(visibleFlag);
    }

    /**
     * Toggles the never-use-speaker switch plus one divider: the default-audio divider when that
     * row is visible, else the low-bandwidth divider if it is visible. On a tablet the
     * default-audio row is GONE, so the low-bandwidth divider gets the new flag.
     */
    private void setDefaultAudioVisible(boolean isVisible)
    {
        int visibleFlag = isVisible ? View.VISIBLE : View.GONE;
        switchNeverUseSpeaker.setVisibility(visibleFlag);
        if (View.VISIBLE == defaultAudioLayout.getVisibility())
        {
            defaultAudioDivider.setVisibility(visibleFlag);
        }
        else if (View.VISIBLE == dividerLowBandwidth.getVisibility())
        {
            dividerLowBandwidth.setVisibility(visibleFlag);
        }
    }

    private void showAudioOutputDialog()
    {
        // Uses the same array resource as audioOutputChoices, so the chosen index "which" also
        // indexes the summary labels.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.default_audio_output_title)
                .setSingleChoiceItems(R.array.default_audio_output_list,
                        settingsConfig.getDefaultAudioDevice(),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // A tap saves and closes at once; there is no confirm button, and
                                // the stored index preselects the current choice.
                                settingsConfig.setDefaultAudioDevice(which);
                                dialog.dismiss();
                                defaultAudioSummary.setText(audioOutputChoices[which]);
                            }
                        });
        AlertDialog alertDialog = builder.show();
        alertDialog.setCanceledOnTouchOutside(true);
    }

    @Override
    public void onConnectionFailed(TelephonyDeviceConnectionFailureReason reason)
    {
    }

    @Override
    public void onConversationsChanged(TelephonyConversationVector curList,
            TelephonyConversationVector updatedList)
    {
    }

    @Override
    public void onLineCountChanged(int lineCount)
    {
    }

    @Override
    public void onRegistrationChanged(boolean isLoggedIn, String domain)
    {
    }

    @Override
    public void notifyStatusChanged()
    {
    }

    /**
     * Mute and speaker events reuse the full refresh, which also rechecks whether a call is
     * active.
     */
    @Override
    public void onMuteChanged(boolean isEnabled)
    {
        updateVideoSection();
    }

    @Override
    public void onPause()
    {
        // Mirrors the registrations in onResume so callbacks stop reaching this fragment once it
        // is paused.
        telephonyConversations.removeCallback(this);
        serviceFeatureSet.removeStatusListener(this);

        telephonyCallFeature.removeConversationListener(this);

        super.onPause();
    }

    /**
     * The parameter means "a call is active": true makes the five controls unclickable and dims
     * them to half opacity, false restores full opacity.
     */
    private void setControlsEnabled(boolean inCall)
    {
        boolean isCallControlEnable = !inCall;

        switchAutoSendVideo.setClickable(isCallControlEnable);
        switchLowBandwidth.setClickable(isCallControlEnable);
        switchNeverUseSpeaker.setClickable(isCallControlEnable);
        defaultAudioLayout.setClickable(isCallControlEnable);
        switchHighVideoQuality.setClickable(isCallControlEnable);

        float opacity = (float) (isCallControlEnable ? 1.0 : 0.5);
        switchAutoSendVideo.setAlpha(opacity);
        switchLowBandwidth.setAlpha(opacity);
        switchNeverUseSpeaker.setAlpha(opacity);
        defaultAudioLayout.setAlpha(opacity);
        switchHighVideoQuality.setAlpha(opacity);
    }

    @Override
    public void onConversationsChanged()
    {
        // Only updates the enabled state, unlike onMuteChanged which also redoes the video rows.
        boolean hasActiveConversation = telephonyCallFeature.hasActiveConversations();
        setControlsEnabled(hasActiveConversation);
    }

    /**
     * With no video available the header, text and send-video row are hidden. Otherwise the header
     * shows, and low-bandwidth mode shows the "video unavailable" text in place of the send-video
     * row.
     */
    private void updateVideoSection()
    {
        boolean hasActiveConversation = telephonyCallFeature.hasActiveConversations();

        setControlsEnabled(hasActiveConversation);

        if (!isVideoAvailable())
        {
            videoHeader.setVisibility(View.GONE);
            videoUnavailableText.setVisibility(View.GONE);
            setSendVideoDividerVisibility(View.GONE);
        }
        else
        {
            videoHeader.setVisibility(View.VISIBLE);
            if (settingsConfig.isLowBandwidthModeEnabled())
            {
                videoUnavailableText.setVisibility(View.VISIBLE);
                setSendVideoDividerVisibility(View.GONE);
            }
            else
            {
                videoUnavailableText.setVisibility(View.GONE);
                setSendVideoDividerVisibility(View.VISIBLE);
            }

            // Video can be available through P2P alone; in that case the audio header and
            // low-bandwidth switch are removed, and they are never shown again while this view
            // lives.
            if (!telephonyConversations.isVideoEnabled())
            {
                hideLowBandwidthItems();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        telephonyConversations.addCallback(this);
        serviceFeatureSet.addStatusListener(this);

        telephonyCallFeature.addConversationListener(this);

        // Refreshes after registering, so changes made while the screen was paused appear at once.
        updateVideoSection();
    }

    @Override
    public void onServiceReset()
    {
    }

    @Override
    public void onConversationListChanged(TelephonyConversationVector allCalls,
            TelephonyConversationVector updatedCalls)
    {
    }

    @Override
    public void onCapabilitiesChanged(boolean canSwitchCameras, boolean canSwitchSpeaker)
    {
    }

    @Override
    public void onSpeakerMuted(boolean isMuted)
    {
        updateVideoSection();
    }

    @Override
    public void onConversationRequestFailed(TelephonyConversationRequestFailureReasonCode reasonCode, String errorMessage)
    {
    }

    @Override
    public void onAuthenticationChanged(TelephonyAuthenticationStatus status)
    {
    }

    @Override
    public void onConnectionStatusChanged2(TelephonyDeviceConnectionStatus status)
    {
    }
}
