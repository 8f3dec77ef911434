/*
 * Hosts a single settings fragment whose class name arrives in the "fragmentName" intent extra,
 * which start fills in from a SettingId. The fragment is created on a fresh launch and replaced on
 * each new intent. After recreation, the fragment manager restores it.
 */
package com.cisco.jabber.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseJabberActivity;
import com.cisco.jabber.utils.Logger;

public class SettingChildActivity extends BaseJabberActivity {

    public static void start(Context context, SettingId settingId) {
        Intent intent = new Intent(context, SettingChildActivity.class);
        intent.putExtra("fragmentName", settingId.fragmentName);
        intent.putExtra("ECM_AUTHENTICATION_TAG", true);
        context.startActivity(intent);
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_child_layout);
        if (savedInstanceState == null) {
            showFragment(getIntent());
        }
    }

    @Override
    public void onMAMNewIntent(Intent intent) {
        super.onMAMNewIntent(intent);
        showFragment(intent);
    }

    private void showFragment(Intent intent) {
        String fragmentName = intent.getStringExtra("fragmentName");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // start puts no "fragmentArgs" extra, so fragments launched through it receive no argument
        // bundle from that extra.
        ft.replace(R.id.fragment_container, Fragment.instantiate(this, fragmentName, intent.getBundleExtra("fragmentArgs")));
        // Allows state loss because a new intent can arrive after the state has been saved, and a
        // plain commit would throw at that point.
        ft.commitAllowingStateLoss();
    }

    @Override
    public boolean onSupportNavigateUp() {
        try {
            // Pops the back stack when it can and returns false. With nothing to pop, or when
            // popping throws IllegalStateException, the screen finishes instead.
            if (!getSupportFragmentManager().popBackStackImmediate()) {
                supportFinishAfterTransition();
                return true;
            }
        }catch (IllegalStateException e) {
            Logger.error(Logger.LoggerModule.JABBER, SettingChildActivity.class, "onSupportNavigagteUp", "state illegal");
            supportFinishAfterTransition();
            return true;
        }

        return false;
    }
}
