/*
 * Hosts the meeting account screens in a FrameLayout it builds itself, swapping the single child
 * with replace transactions. Results arrive in two ways: from a SettingChildActivity started
 * through the result launcher, or from a child shown in place that posts a fragment result under
 * its request key. Both are converted to ActivityResult and handled by onSettingsResult, which
 * then shows the server list or the initial screen. The request key is kept in the child's
 * arguments, so onViewCreated can register the listener again after recreation.
 */
package com.cisco.jabber.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.Navigator;
import com.cisco.jabber.service.JcfServiceManager;

/**
 * Hosts the meeting account screens in one container. It shows the CUP screen
 * (MeetingServerListFragment) when nothing is signed in, otherwise MeetingAccountFragment.
 */
public class SettingsContainerFragment extends BaseSettingFragment {
    /**
     * Created in the constructor, so it exists before any openSettings or launchChildIntent call
     * can launch through it.
     */
    private final ActivityResultLauncher<Intent> settingsLauncher;

    public SettingsContainerFragment() {
        settingsLauncher = registerActivityResult(this::onSettingsResult);
    }

    /**
     * True only when both hold: the meeting state differs from 3001 and the meeting account is not
     * valid.
     */
    private boolean isNotLoggedIn() {
        var manager = JcfServiceManager.getInstance();
        return manager.getSystemServiceManager().getMeetingFeatureSet().getMeetingState() != 3001
            && !manager.getConfigManager().getMeetingConfigDelegate().isMeetingAccountValid();
    }

    /**
     * Results other than RESULT_OK are ignored. The boolean CUP_FRAGMENT_TITLE_KEY extra forces
     * the server list; any other OK result repeats the signed-in check in showInitialFragment.
     */
    private void onSettingsResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }
        Intent intent = result.getData();
        if (intent != null && intent.getBooleanExtra(CUP_FRAGMENT_TITLE_KEY, false)) {
            showCupAccountFragment();
        } else {
            showInitialFragment();
        }
    }

    /**
     * Inside the detail pane or SettingChildActivity, the account screen is shown in this
     * container with the "launchForSetting" flag. Anywhere else a SettingChildActivity is started
     * and told which fragment to host through FRAGMENT_NAME_TAG.
     */
    public void openSettings() {
        if (getParentFragment() instanceof SettingsDetailPaneFragment
            || getActivity() instanceof SettingChildActivity) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("launchForSetting", true);
            var accountFragment = new MeetingAccountFragment();
            accountFragment.setArguments(bundle);
            showFragmentForResult(accountFragment, "requestCode");
        } else {
            var intent = new Intent(getActivity(), SettingChildActivity.class);
            intent.putExtra(FRAGMENT_NAME_TAG, MeetingAccountFragment.class.getName());
            settingsLauncher.launch(intent);
        }
    }

    /**
     * Shows the child in the container. The result it sets under the key comes back to
     * onSettingsResult like an activity result.
     */
    private void showFragmentForResult(Fragment fragment, String requestKey) {
        // Existing arguments such as "launchForSetting" are kept; only the request key is added.
        Bundle args = fragment.getArguments() == null ? new Bundle() : fragment.getArguments();
        args.putString("requestKey", requestKey);
        fragment.setArguments(args);
        // The listener is registered before the commit, so it is in place before the child can
        // post its result.
        registerChildResultListener(requestKey);
        getChildFragmentManager().beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commitAllowingStateLoss();
    }

    private void registerChildResultListener(String requestKey) {
        // The child is expected to put an int "resultCode" and a Parcelable "data". A missing
        // "resultCode" reads as 0, which equals Activity.RESULT_CANCELED, so onSettingsResult
        // ignores it.
        getChildFragmentManager().setFragmentResultListener(requestKey, this, (key, result) ->
                onSettingsResult(new ActivityResult(result.getInt("resultCode"), result.getParcelable("data"))));
    }

    public void showCupAccountFragment() {
        getChildFragmentManager().beginTransaction()
            .replace(R.id.fragment_container, new MeetingServerListFragment())
            .commitAllowingStateLoss();
    }

    public void showInitialFragment() {
        if (isNotLoggedIn()) {
            showCupAccountFragment();
        } else {
            showSignInFragment();
        }
    }

    public void showSignInFragment() {
        getChildFragmentManager().beginTransaction()
            .replace(R.id.fragment_container, new MeetingAccountFragment())
            .commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout container1 = new FrameLayout(getActivity());
        // Every child transaction in this class targets R.id.fragment_container, so this view must
        // carry that id.
        container1.setId(R.id.fragment_container);
        return container1;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleRes(R.string.webexmeeting_account_title);
        // On first creation the child is chosen here. After recreation the child fragment manager
        // restores the child, so only its result listener, which is not restored, has to be
        // registered again.
        if (savedInstanceState == null) {
            showInitialFragment();
        } else {
            Fragment child = getChildFragmentManager().findFragmentById(R.id.fragment_container);
            String requestKey = child == null || child.getArguments() == null
                ? null : child.getArguments().getString("requestKey");
            if (requestKey != null) {
                registerChildResultListener(requestKey);
            }
        }
        // Bound to the view lifecycle, so the listener is dropped with the view and added again
        // when a new view is created.
        getParentFragmentManager()
            .setFragmentResultListener(REQUEST_CODE, getViewLifecycleOwner(),
                SettingsContainerFragment::onRequestCodeResult);
    }

    /**
     * The SSO activity's result also arrives in onSettingsResult, so an OK result there refreshes
     * the shown screen.
     */
    public void launchChildIntent(String account) {
        settingsLauncher.launch(Navigator.createMeetingSsoIntent(requireActivity(), account));
    }

    // The result is received but needs no handling.
    private static void onRequestCodeResult(String key, Bundle data) {
    }

    /**
     * Intent extra naming the fragment class that SettingChildActivity should host.
     */
    static final String FRAGMENT_NAME_TAG = "fragmentName";
    static final String REQUEST_CODE = "requestCode";
    /**
     * Boolean result extra; when true, onSettingsResult shows the server list instead of running
     * the signed-in check.
     */
    static final String CUP_FRAGMENT_TITLE_KEY = "cup_account";
}
