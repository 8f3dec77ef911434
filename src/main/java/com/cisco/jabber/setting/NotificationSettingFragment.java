/*
 * Shows one switch for the global persistent-chat notification state, visible only while the IM
 * and presence connection is up; otherwise a hint is shown. Toggling the switch writes to the
 * instant message manager. EventBus events delivered on the main thread keep the view current:
 * mute events re-sync the switch with the stored value, and connection changes re-evaluate
 * visibility. A failed global mute update also reverts the switch and shows a toast. The fragment
 * stays registered on the bus from onViewCreated to onDestroyView, after its views exist.
 */
package com.cisco.jabber.setting;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.InstantMessageManager;
import com.cisco.jabber.service.lifecycle.IMPConnectionState;
import com.cisco.jabber.widget.SwitchCompatView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.chatroom.GlobalMuteFailedEvent;
import app.chatroom.MuteStateEvent;
import app.startup.ToastHelper;

public class NotificationSettingFragment extends BaseSettingFragment implements SwitchCompatView.OnCheckedChangeListener {

    private SwitchCompatView muteSwitch;
    private InstantMessageManager imSettings;
    private TextView connectFailHint;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalMuteFailedEvent event) {
        // A failed update restores the stored value, so the switch stops showing the rejected
        // choice.
        muteSwitch.setChecked(imSettings.isPChatGlobalUnmuted());
        showUpdateFailure();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MuteStateEvent event) {
        muteSwitch.setChecked(imSettings.isPChatGlobalUnmuted());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IMPConnectionState event) {
        // Each connection state change decides again between showing the switch and showing the
        // hint.
        refreshMuteState();
    }

    private boolean isConnected() {
        // Reads the system service's current state rather than an event payload, so it also works
        // when called from onViewCreated.
        return IMPConnectionState.CONNECTED == JcfServiceManager.getInstance().getSystemServiceManager().getImpConnectionState();
    }

    private void showUpdateFailure() {
        Toast toast = ToastHelper.makeWarningToastFromText(getContext(),
                getString(R.string.pchat_global_mute_update_failure), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void refreshMuteState() {
        if (isConnected()) {
            connectFailHint.setVisibility(View.GONE);
            muteSwitch.setVisibility(View.VISIBLE);
            muteSwitch.setChecked(imSettings.isPChatGlobalUnmuted());
        } else {
            connectFailHint.setVisibility(View.VISIBLE);
            muteSwitch.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleRes(R.string.settings_notifications);
        return inflater.inflate(R.layout.fragment_settings_notifications, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imSettings = JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager();
        muteSwitch = (SwitchCompatView) view.findViewById(R.id.settings_show_pchat_notification);
        connectFailHint = (TextView) view.findViewById(R.id.connect_fail_hint_text);
        refreshMuteState();
        muteSwitch.setOnCheckedChangeListener(this);
        // Registered last, after the views and manager are set, because the subscriber methods use
        // them.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCheckedChanged(View switchCompatView, boolean isChecked) {
        if (switchCompatView.getId() == R.id.settings_show_pchat_notification) {
            // Skips the write when the switch already matches the stored state, such as after an
            // event has re-synced it.
            if (imSettings.isPChatGlobalUnmuted() != isChecked) {
                imSettings.setPChatGlobalUnmuted(isChecked);
            }
        }
    }
}
