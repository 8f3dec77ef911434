/*
 * The selected choice is an index into both the labels and AUTH_IDS, which are in the same order,
 * and it survives recreation under KEY_CHOICE. Each tap updates the choice and shows or hides the
 * server field. Only OK turns the choice into selectedAuthId, sends it as a ManualSelection and
 * informs the parent. The is…Selected methods read selectedAuthId, so they all return false until
 * OK has been pressed with a choice made.
 */
package com.cisco.jabber.signin.widgets;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.signin.ui.InputEmailFragment;

/**
 * Lets the user pick the account type to sign in with instead of discovering it from the email
 * address. Types that connect to the user's own servers take the server address as well. The pick
 * is handed to the life cycle as a manual selection and reported to the parent InputEmailFragment.
 */
public class AdvancedSettingDialogFragment extends DialogFragment {
    private static final long AUTH_CUP = 1200L;
    private static final long AUTH_WEBEX = 1201L;
    private static final long AUTH_PHONE = 2100L;
    private static final long AUTH_CUCM = 1000L;
    private static final long AUTH_TEAMS = 2000L;

    /** Authenticator ids in the order the choices are listed. */
    private static final long[] AUTH_IDS = {AUTH_CUP, AUTH_WEBEX, AUTH_PHONE, AUTH_CUCM, AUTH_TEAMS};
    private static final String KEY_CHOICE = "choice";

    /**
     * -1 means nothing is chosen, and setSingleChoiceItems with -1 checks no item.
     */
    private int choice = -1;
    /**
     * None of the AUTH_IDS is 0, so 0 means no account type has been confirmed.
     */
    private long selectedAuthId;
    private EditText serverEdit;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored before the list is built, so the same item is checked again after
            // recreation.
            choice = savedInstanceState.getInt(KEY_CHOICE, -1);
        }
        // Must stay in the order of AUTH_IDS: label i selects AUTH_IDS[i].
        String[] labels = {
                getString(R.string.sign_in_to_cup),
                getString(R.string.sign_in_to_webex),
                getString(R.string.sign_in_to_phone),
                getString(R.string.sign_in_to_cucm),
                getString(R.string.sign_in_to_teams)
        };
        serverEdit = new EditText(requireContext());
        serverEdit.setHint(R.string.advanced_settings_server_hint);
        serverEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        serverEdit.setSingleLine(true);
        // Called before the dialog is shown, so the field's visibility already matches a restored
        // choice.
        updateServerField();

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.advanced_settings)
                .setSingleChoiceItems(labels, choice, (dialog, which) -> {
                    // The choice changes on every tap, not only on OK; Cancel has no listener and
                    // simply closes without applying it.
                    choice = which;
                    updateServerField();
                })
                .setView(serverEdit)
                .setPositiveButton(R.string.ok, (dialog, which) -> applyChoice())
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CHOICE, choice);
    }

    /** The server address is asked for the types that connect to the user's own servers. */
    private void updateServerField() {
        // Example: choice 2 gives AUTH_PHONE and shows the field, choice 1 gives AUTH_WEBEX and
        // hides it, and -1 gives 0 and hides it.
        long authId = choice >= 0 ? AUTH_IDS[choice] : 0L;
        boolean needsServer = authId == AUTH_CUP || authId == AUTH_PHONE || authId == AUTH_CUCM;
        serverEdit.setVisibility(needsServer ? View.VISIBLE : View.GONE);
    }

    private void applyChoice() {
        // OK with nothing chosen sends nothing and leaves selectedAuthId unchanged.
        if (choice < 0) {
            return;
        }
        selectedAuthId = AUTH_IDS[choice];
        LifeCycleManager.ManualSelection selection = new LifeCycleManager.ManualSelection();
        selection.authenticatorId = selectedAuthId;
        // The server is read only when the field is visible, so a type without a server sends
        // none, even if text was typed while another type was chosen.
        if (serverEdit.getVisibility() == View.VISIBLE) {
            selection.primaryServer = serverEdit.getText().toString().trim();
        }
        JcfServiceManager.getInstance().getLifeCycleManager().requestManualSelection(selection);

        Fragment parent = getParentFragment();
        // Only an InputEmailFragment parent hears the result; the selection has already been sent
        // either way.
        if (parent instanceof InputEmailFragment) {
            ((InputEmailFragment) parent).onAdvancedSettingsResult(this);
        }
    }

    public boolean hasAccountTypeSelected() {
        return selectedAuthId != 0L;
    }

    public boolean isCupSelected() {
        return selectedAuthId == AUTH_CUP;
    }

    public boolean isWebexSelected() {
        return selectedAuthId == AUTH_WEBEX;
    }

    public boolean isPhoneSelected() {
        return selectedAuthId == AUTH_PHONE;
    }

    public boolean isCucmSelected() {
        return selectedAuthId == AUTH_CUCM;
    }

    public boolean isTeamsSelected() {
        return selectedAuthId == AUTH_TEAMS;
    }
}
