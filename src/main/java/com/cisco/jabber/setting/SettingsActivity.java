/*
 * Hosts SettingsFragment in fragment_container and, on tablets, an opened setting in the side
 * pane. On a fresh start the list fragment is committed synchronously and then given the launch
 * intent. A later intent is handed to the fragment that already exists. onNavigate sends a chosen
 * setting either into detail_frame or to its own activity.
 */
package com.cisco.jabber.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseFragment;
import com.cisco.jabber.app.BaseJabberActivity;

import app.startup.DynamicUIUtil;

/**
 * The settings screen: the list of settings (SettingsFragment) and, on tablets, the opened
 * setting beside it in detail_frame. Started for one setting, it opens that setting at once; the
 * SettingsFragment reads the setting from the "activated_fragment_id" extra.
 */
public class SettingsActivity extends BaseJabberActivity implements BaseFragment.NavigationListener {
    private static final String EXTRA_SETTING_ID = "activated_fragment_id";

    /**
     * The SettingId travels as an intent extra under EXTRA_SETTING_ID.
     */
    public static Intent createIntent(Context context, SettingId settingId) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra(EXTRA_SETTING_ID, settingId);
        return intent;
    }

    public static void start(Context context, SettingId settingId) {
        Intent intent = createIntent(context, settingId);
        // A context that is not an Activity, such as the application context, can start an
        // activity only as a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // On phones the detail pane is hidden, so only the list shows.
        findViewById(R.id.detail_frame).setVisibility(DynamicUIUtil.isTablet(this) ? View.VISIBLE : View.GONE);
        // After recreation the fragment manager restores the list and the open setting.
        if (savedInstanceState == null) {
            SettingsFragment fragment = new SettingsFragment();
            // commitNow attaches the fragment before deliverIntent is called on it.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commitNow();
            fragment.deliverIntent(getIntent());
        }
    }

    @Override
    public void onMAMNewIntent(Intent intent) {
        super.onMAMNewIntent(intent);
        // Stores the new intent so that later getIntent calls return the latest request.
        setIntent(intent);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // If the container holds some other fragment, the intent is not delivered.
        if (fragment instanceof SettingsFragment) {
            ((SettingsFragment) fragment).deliverIntent(intent);
        }
    }

    /**
     * On tablets the setting opens in detail_frame, otherwise in its own activity with the
     * arguments as extras. A call without a target (the default screen) keeps the list as it is.
     */
    @Override
    public void onNavigate(Bundle args, Class<? extends Fragment> next, Class<? extends Activity> activityType) {
        // On phones next is ignored. On a tablet with no next fragment, an activityType still
        // opens its activity.
        if (next != null && DynamicUIUtil.isTablet(this)) {
            Fragment fragment = Fragment.instantiate(this, next.getName(), args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.detail_frame, fragment)
                    .commitAllowingStateLoss();
        } else if (activityType != null) {
            Intent intent = new Intent(this, activityType);
            if (args != null) {
                intent.putExtras(args);
            }
            startActivity(intent);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this activity instead of going to a parent screen.
        finish();
        return true;
    }
}
