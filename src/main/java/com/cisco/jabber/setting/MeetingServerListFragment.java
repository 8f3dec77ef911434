/*
 * Settings page for choosing among the configured meeting server addresses. onAttach fetches the
 * meeting feature set and the config delegate. onViewCreated registers for site status, then
 * either fills the views at once or starts the feature set and fills them when it reports STARTED.
 * While a check runs, a loading message is shown; onSiteStatusChanged hides it and hands control
 * to the parent container. onDestroyView removes both listeners, and each new view adds them
 * again.
 */
package com.cisco.jabber.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.MeetingConfigDelegate;
import com.cisco.jabber.service.featuresets.AbstractFeatureSet;
import com.cisco.jabber.service.featuresets.MeetingFeatureSet;
import com.cisco.jabber.utils.Logger;
import app.compat.ViewUtils;

import java.util.ArrayList;

/**
 * Lists up to three meeting servers. Tapping a server makes it the site URL and starts an SSO
 * check, and the result comes back through onSiteStatusChanged.
 */
public class MeetingServerListFragment extends BaseSettingFragment
        implements MeetingFeatureSet.SiteStatusListener, View.OnClickListener,
        AbstractFeatureSet.FeatureSetListener {
    /**
     * Null until onAttach, so every view callback relies on onAttach having run first.
     */
    private MeetingFeatureSet meetingService;
    private MeetingConfigDelegate meetingConfig;
    /**
     * These are the main, backup and second-backup views, in that order. They line up by index
     * with the server address list.
     */
    private ArrayList<TextView> serverViews = new ArrayList<>();

    /**
     * Only hides the loading message.
     */
    private void refreshServerStatus() {
        hideLoading();
    }

    private void bindServerViews(View root) {
        // Cleared first because onCreateView can run again for the same fragment instance. Without
        // this the list would grow past three entries and index 0 would still point at a view from
        // the old layout.
        serverViews.clear();
        TextView serverView1 =
                ViewUtils.requireViewByIdOrThrow(root, R.id.meeting_server_main);
        TextView serverView2 =
                ViewUtils.requireViewByIdOrThrow(root, R.id.meeting_server_backup);
        TextView serverView3 =
                ViewUtils.requireViewByIdOrThrow(root, R.id.meeting_server_second_backup);
        // All three views share this fragment as their click listener, and onClick tells them
        // apart by id.
        serverView1.setOnClickListener(this);
        serverView2.setOnClickListener(this);
        serverView3.setOnClickListener(this);
        serverViews.add(serverView1);
        serverViews.add(serverView2);
        serverViews.add(serverView3);
    }

    private void showServerUrls(ArrayList<String> urls) {
        // Assumes at most three URLs; a fourth would make get(i) throw. Views with no matching URL
        // keep the visibility they were given in the layout.
        for (int i = 0; i < urls.size(); i++) {
            serverViews.get(i).setVisibility(View.VISIBLE);
            serverViews.get(i).setText(urls.get(i));
        }
    }

    private void showCurrentServers() {
        // Reads the addresses on every call, so the views show the config as it is now.
        showServerUrls(meetingConfig.getServerAddresses());
    }

    private void showVerifyingMessage() {
        showLoading(R.string.verifying_meetingsite);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view =
                inflater.inflate(R.layout.fragment_settings_cup_meeting_account, container, false);
        bindServerViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Both listeners are removed here because onViewCreated adds them each time a view is
        // created.
        meetingService.removeListener(this);
        meetingService.removeSiteListener(this);
        Logger.log(Logger.LoggerModule.MEETING, this, "unregisterMeetingAccountStatusObserver", null);
        hideLoading();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The site listener is always needed. The state listener is added only when the feature
        // set has not started yet, so the servers are shown once the start asked for here ends.
        meetingService.addSiteListener(this);
        if (meetingService.isStarted()) {
            showCurrentServers();
        } else {
            meetingService.addListener(this);
            // The listener is added before the start so the STARTED callback cannot be missed.
            meetingService.startFeatureSet();
        }
    }

    @Override
    public void onStateChanged(AbstractFeatureSet featureSet, AbstractFeatureSet.FeatureSetState state) {
        // Other states are ignored. The listener stays registered until onDestroyView.
        if (state == AbstractFeatureSet.FeatureSetState.STARTED) {
            showCurrentServers();
        }
    }

    @Override
    public void onSiteRemoved(String site) { }

    @Override
    public void onSiteStatusChanged(String site, boolean isSSo) {
        // The loading message is hidden before the parent navigates away.
        refreshServerStatus();
        Logger.log(Logger.LoggerModule.MEETING, this, "onMeetingSSOSiteStatusChanged", "siteUrl,isSSo", site, isSSo);
        // This cast requires the fragment to be hosted inside SettingsContainerFragment. An SSO
        // site continues to the federated login, and any other site returns to settings.
        if (isSSo) {
            ((SettingsContainerFragment) getParentFragment())
                    .launchChildIntent(meetingService.getFederatedSsoUrl());
        } else {
            ((SettingsContainerFragment) getParentFragment()).openSettings();
        }
    }

    @Override
    public void onAccountChanged() { }

    /**
     * meetingService and meetingConfig are set here, before any view callback uses them.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        final JcfServiceManager svcMgr = JcfServiceManager.getInstance();
        meetingService = svcMgr.getSystemServiceManager().getMeetingFeatureSet();
        meetingConfig = svcMgr.getConfigManager().getMeetingConfigDelegate();
    }

    // Click to change server
    @Override
    public void onClick(View v) {
        // Only the three server views are handled; any other id does nothing.
        switch (v.getId()) {
            case R.id.meeting_server_main:
            case R.id.meeting_server_backup:
            case R.id.meeting_server_second_backup:
                // The URL is the text the view shows, which showServerUrls filled from the
                // config's address list.
                final String url = ((TextView) v).getText().toString();
                // The site URL is stored before the check starts. The loading message stays up
                // until onSiteStatusChanged or onDestroyView hides it.
                meetingConfig.setSiteUrl(url);
                meetingService.checkSsoSite(url);
                showVerifyingMessage();
                break;
            default:
                break;
        }
    }
}
