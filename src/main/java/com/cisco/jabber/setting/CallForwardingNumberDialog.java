/*
 * Shows a dialog for entering a call forwarding number, prefilled from the "origin_NUMBER"
 * argument, and reports the pressed button through the ResultDialogFragment deliver methods.
 * show() stores the starting number as an argument. onCreateDialog inflates the layout, attaches
 * the text watcher and builds the alert dialog. onStart then sets the first Save state and moves
 * the cursor to the end. A non-empty starting number also adds a Delete button; an empty or absent
 * one gives the add variant with only Save and Cancel.
 */
package com.cisco.jabber.setting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;

import com.cisco.jabber.setting.ResultDialogFragment;
import app.compat.ViewUtils;

public class CallForwardingNumberDialog extends ResultDialogFragment implements DialogInterface.OnClickListener {

    /**
     * Bound in initEditText during onCreateDialog; onClick and onStart read it later, so those
     * callbacks rely on the dialog having been created first.
     */
    private EditText numberEditText;
    /**
     * Built in createDialog and handed back by onCreateDialog; updateSaveButtonState fetches the
     * same dialog again through getDialog().
     */
    private AlertDialog alertDialog;

    /**
     * Update the Save button state based on the input content.
     *
     * @param text the current input text
     */
    private void updateSaveButtonState(CharSequence text) {
        // Buttons exist only once the dialog has been shown, so this may run only from onStart or
        // later text changes, never during onCreateDialog.
        AlertDialog dialog = (AlertDialog) getDialog();
        Button saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        String textContent = text.toString().trim();
        // Emptiness is tested on the trimmed text but length on the raw text. For example "   "
        // disables Save, "  123  " (7 chars) enables it, and any 30-character input disables it.
        boolean shouldEnable = !TextUtils.isEmpty(textContent) && text.length() < 30;

        saveButton.setEnabled(shouldEnable);
    }

    private AlertDialog createDialog(View dialogView) {
        Bundle bundle = getArguments();
        // A missing bundle or a non-empty starting number selects the edit variant with Delete.
        // getString returns null for an absent key, and isEmpty(null) is true, so that case takes
        // the add variant.
        if (bundle == null || !TextUtils.isEmpty(bundle.getString("origin_NUMBER"))) {
            alertDialog = new AlertDialog.Builder(getActivity())
                              .setTitle(R.string.call_forwarding_edit_number)
                              .setView(dialogView)
                              .setPositiveButton(R.string.general_save_std, this)
                              .setNeutralButton(R.string.cancel, this)
                              .setNegativeButton(R.string.general_delete_std, this)
                              .create();
        } else {
            alertDialog = new AlertDialog.Builder(getActivity())
                              .setTitle(R.string.call_forwarding_add_number)
                              .setView(dialogView)
                              .setPositiveButton(R.string.general_save_std, this)
                              .setNeutralButton(R.string.cancel, this)
                              .create();
        }
        // Only the buttons can close the dialog, so a stray tap outside cannot drop the typed
        // number.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    private void initEditText(View view) {
        numberEditText = (EditText) ViewUtils.requireViewByIdOrThrow(view, R.id.et_callfording_text);
        // 设置初始值
        numberEditText.setText(getArguments().getString("origin_NUMBER", ""));
        numberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButtonState(s);
            }
        });
    }

    /**
     * Creates the dialog with the starting number as its argument and shows it for the given
     * fragment. Pass an empty or null origin for the add variant.
     */
    public static CallForwardingNumberDialog show(Fragment fragment, String origin) {
        CallForwardingNumberDialog dialog = new CallForwardingNumberDialog();

        Bundle bundle = new Bundle();
        bundle.putString("origin_NUMBER", origin);
        dialog.setArguments(bundle);

        dialog.showFor(fragment, "AddCallForwardingNumberFragment");
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Bundle bundle = new Bundle();
            // The raw, untrimmed text goes back under the same "origin_NUMBER" key that carried
            // the starting number in.
            bundle.putString("origin_NUMBER", numberEditText.getText().toString());
            deliverPositiveResult(bundle);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            // Delete delivers an empty bundle, while Cancel below delivers null, so the receiver
            // can tell the two apart.
            deliverNegativeResult(new Bundle());
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            deliverNeutralResult(null);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = View.inflate(getActivity(), R.layout.dialog_add_call_forwarding, null);
        initEditText(dialogView);
        createDialog(dialogView);
        return alertDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart has just shown the dialog, so getButton now returns the Save button. The
        // initial prefilled text never triggered the watcher, so its state is applied here.
        updateSaveButtonState(numberEditText.getText());
        // Puts the cursor after the prefilled number so typing appends to it.
        numberEditText.setSelection(numberEditText.getText().length());
    }

}
