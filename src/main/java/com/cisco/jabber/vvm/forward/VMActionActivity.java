/*
 * Hosts the voicemail compose screen. launch packs the voicemail id and action type into the
 * intent, and onMAMCreate reads them back to pick the title and, on first creation only, to place
 * a VMActionFragment as the whole content view.
 */
package com.cisco.jabber.vvm.forward;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseJabberActivity;
import com.cisco.jabber.vvm.VMListFragment;

/**
 * Composes a voicemail: a new one, or a reply to or forward of the voicemail it is given.
 */
public class VMActionActivity extends BaseJabberActivity {
    private static final String EXTRA_IDENTIFIER = "VM_UniqueIdentifier";
    private static final String EXTRA_ACTION_TYPE = "KEY_VM_ACTION_TYPE";

    /**
     * @param vmIdentifier the voicemail replied to or forwarded; empty for a new one
     */
    public static void launch(Context context, String vmIdentifier, VMListFragment.VmActionType actionType) {
        // The action type travels as a Serializable extra and is cast back when the activity is
        // created.
        Intent intent = new Intent(context, VMActionActivity.class);
        intent.putExtra(EXTRA_IDENTIFIER, vmIdentifier);
        intent.putExtra(EXTRA_ACTION_TYPE, actionType);
        context.startActivity(intent);
    }

    @Override
    public void onMAMCreate(@Nullable Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        VMListFragment.VmActionType actionType =
                (VMListFragment.VmActionType) getIntent().getSerializableExtra(EXTRA_ACTION_TYPE);
        // A start without the extra, for example one not made through launch, composes a new
        // voicemail.
        if (actionType == null) {
            actionType = VMListFragment.VmActionType.CREATE;
        }
        // CREATE and FORWARD have titles of their own; any other type gets the reply title.
        setTitle(actionType == VMListFragment.VmActionType.CREATE ? R.string.vvm_compose_title
                : actionType == VMListFragment.VmActionType.FORWARD ? R.string.vvm_forward_title
                : R.string.vvm_reply_title);
        // On recreation the fragment manager restores the compose fragment.
        if (savedInstanceState == null) {
            String identifier = getIntent().getStringExtra(EXTRA_IDENTIFIER);
            // A missing identifier reaches the fragment as an empty string, the same value launch
            // is given for a new voicemail.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content,
                            VMActionFragment.Companion.newInstance(identifier == null ? "" : identifier, actionType))
                    .commitAllowingStateLoss();
        }
    }
}
