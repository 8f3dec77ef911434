/*
 * Hosts CallMidFragment in a plain content frame, titled by the resource passed through
 * createIntent. createIntent and onMAMCreate share the extra keys below.
 */
package com.cisco.jabber.telephony.call;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseJabberActivity;

/**
 * Picks a number or contact during a call, for a transfer, a conference or a new participant.
 * The choice goes back to the call screen as the activity result ("result_number" and
 * "result_contact_uri").
 */
public class CallMidActivity extends BaseJabberActivity {
    /**
     * Both keys are written by createIntent; only the title is read in this class.
     */
    private static final String EXTRA_CONVERSATION_ID = "CONVERSATION_ID";
    private static final String EXTRA_TITLE = "TITLE_RES_ID";

    /**
     * @param titleRes what the choice is for, shown as the screen's title
     */
    public static Intent createIntent(Fragment fragment, String conversationId, @StringRes int titleRes) {
        // requireContext needs the fragment to be attached when the intent is built.
        Intent intent = new Intent(fragment.requireContext(), CallMidActivity.class);
        intent.putExtra(EXTRA_CONVERSATION_ID, conversationId);
        intent.putExtra(EXTRA_TITLE, titleRes);
        return intent;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // The layout must contain content_frame for the transaction below.
        setContentView(R.layout.frame_content);
        // 0 is what getIntExtra returns when the extra is missing, and then the activity keeps its
        // default title.
        int titleRes = getIntent().getIntExtra(EXTRA_TITLE, 0);
        if (titleRes != 0) {
            setTitle(titleRes);
        }
        // On recreation the fragment manager restores the search fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, new CallMidFragment())
                    .commit();
        }
    }
}
