/*
 * Collects a group name from the user and either creates a new contact group or renames an
 * existing one through the contact delegate. newInstance stores the mode and old name as fragment
 * arguments, and onCreate reads them back. onCreateDialog picks the title and the confirm handler
 * for the mode, then builds the AlertDialog. onStart then attaches that handler directly to the
 * Save button, so a rejected name shows an inline error instead of closing the dialog. A text
 * watcher enables Save only while the trimmed input is non-empty.
 */
package app.group;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.ContactDelegate;
import com.cisco.jabber.utils.ChatUtils;

import app.compat.AccessibilityUtils;
import app.compat.KeyboardUtils;

public class AddGroupDialog extends DialogFragment {
    private ContactDelegate groupDelegate;
    private LinearLayout errorContainer;
    private TextView errorMsg;
    private EditText nameInput;
    private String title = null;
    /**
     * Set by setTitleByType from onCreateDialog. For type 2 or any other value it stays null, and
     * the Save button gets no click handler.
     */
    private View.OnClickListener confirmListener = null;
    /**
     * 0 selects add mode and 1 selects rename mode. The value comes from the arguments in onCreate
     * and stays 0 when there are none.
     */
    private int dialogType = 0;
    /**
     * Shown as the input hint, and used in rename mode to look up the group being renamed.
     */
    private String oldDialogName;

    private void initViews(View view) {
        errorContainer = view.findViewById(R.id.error_container);
        errorMsg = view.findViewById(R.id.error_msg);
        nameInput = view.findViewById(R.id.et_group_name);
        if(oldDialogName!=null&&!oldDialogName.isEmpty()){
            nameInput.setHint(oldDialogName);
        }

        // Whitespace-only input counts as empty because the text is trimmed. Clearing the field
        // hides the error, but typing a non-empty name does not.
        nameInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                // The cast holds because onCreateDialog returns an AlertDialog.
                AlertDialog dialog = (AlertDialog) getDialog();
                Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
                String name = editable.toString().trim();
                positiveButton.setEnabled(!TextUtils.isEmpty(name));
                if (TextUtils.isEmpty(name)) {
                    errorContainer.setVisibility(View.GONE);
                }
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });
    }

    /**
     * Must run before onStart, because it supplies the listener that onStart attaches to the Save
     * button.
     */
    private void setTitleByType() {
        switch (dialogType) {
            case 0:
                title = getString(R.string.contact_add_new_group_title);
                createAddListener();
                break;

            case 1:
                title = getString(R.string.group_rename_dialog_title);
                createRenameListener();
                break;

            case 2:
                break;
        }

    }

    /**
     * Values put in the arguments Bundle are restored by the framework when the fragment is
     * recreated, so they survive configuration changes.
     */
    public static AddGroupDialog newInstance(int type,String oldDialogName) {
        AddGroupDialog f = new AddGroupDialog();
        Bundle args = new Bundle();
        args.putInt("DialogType", type);
        args.putString("OldDialogName", oldDialogName);
        f.setArguments(args);
        return f;
    }

    private void createAddListener() {
        confirmListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (!ChatUtils.isContextInvalid(getActivity())) {
                    String groupName = nameInput.getText().toString().trim();
                    // A name for which isInAllowedList returns true is rejected with showError,
                    // and the dialog stays open for another try.
                    if (!ContactUtils.isInAllowedList(groupName)) {
                        groupDelegate.addGroup(groupName);
                        Bundle bundle = new Bundle();
                        bundle.putString("GROUP_NAME", groupName);
                        // Listeners registered on the parent FragmentManager under the key
                        // "GROUP_NAME" receive the new name. The rename path posts no such result.
                        getParentFragmentManager().setFragmentResult("GROUP_NAME", bundle);
                        KeyboardUtils.hideKeyboard(requireActivity(), nameInput);
                        dismiss();
                    } else {
                        showError();
                    }
                }
            }
        };
    }

    private void createRenameListener() {
        confirmListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (!ChatUtils.isContextInvalid(getActivity())) {
                    String contactName = nameInput.getText().toString().trim();
                    if (ContactUtils.isInAllowedList(contactName)) {
                        showError();
                    } else {
                        // The group is looked up by the name the dialog was opened with, not by
                        // the text the user typed.
                        groupDelegate.findGroupByName(oldDialogName).setName(contactName);
                        KeyboardUtils.hideKeyboard(requireActivity(), nameInput);
                        dismiss();
                    }
                }
            }
        };
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        @SuppressLint("InflateParams") View view = View.inflate(getActivity(), R.layout.dialog_contact_add_new_group, null);
        AlertDialog.Builder builder;
        // Runs first so that title is set before builder.setTitle. A type with no case leaves the
        // title null.
        setTitleByType();
        initViews(view);

        builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(title);
        builder.setView(view);
        // A null listener here is replaced in onStart. A custom listener set on the button itself
        // bypasses AlertDialog's automatic dismissal.
        builder.setPositiveButton(getString(R.string.general_save_std), null);
        // With a null listener, tapping this button only dismisses the dialog.
        builder.setNegativeButton(17039360, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public void showError() {
        errorContainer.setVisibility(View.VISIBLE);
        // Spoken feedback is sent because a visibility change alone may not be announced by
        // accessibility services.
        AccessibilityUtils.announce(errorContainer, errorMsg.getText().toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupDelegate = JcfServiceManager.getInstance().getContactManager().getContactDelegate();
        // Without arguments the dialog falls back to add mode with no old name.
        if (getArguments() != null) {
            dialogType = getArguments().getInt("DialogType");
            oldDialogName = getArguments().getString("OldDialogName");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // When accessibility is enabled the soft keyboard is kept hidden; otherwise it is forced
        // open.
        boolean isTalkBackOn = ((AccessibilityManager)getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled();
        if(isTalkBackOn) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        AlertDialog dialog = (AlertDialog) getDialog();
        //Make sure that button is available only when some text is typed in EditText
        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        // AlertDialog buttons exist only once the dialog is shown, which is why this setup lives
        // in onStart and not in onCreateDialog.
        positiveButton.setEnabled(!TextUtils.isEmpty(nameInput.getText()));
        positiveButton.setOnClickListener(confirmListener);
    }
}
