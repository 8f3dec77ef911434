/*
 * Asks for the password of a persistent group chat and submits a join with it, without closing the
 * dialog on submit. showDialog replaces any dialog under the same tag. onStart wires the OK button
 * and registers for EventBus events, and onStop unregisters. A matching JoinPasswordRequiredEvent
 * that arrives while a join is pending is shown as an incorrect password, and the field is
 * cleared. OK is enabled only while the field holds text.
 */
package app.chat.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.chatroom.JoinPasswordRequiredEvent;
import app.chatroom.PersistentChatManager;
import app.compat.AccessibilityUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.service.im.GroupChatLauncher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

public class PChatPasswordDialog extends DialogFragment implements View.OnClickListener,  TextWatcher {
    private String uri;
    private LinearLayout errorContainer;
    private TextView errorMessage;
    private EditText passwordField;
    private Button positiveButton;
    /**
     * True from a submit until the next matching event; reset whenever the dialog is recreated.
     */
    private boolean joinPending;

    private boolean isDialogShowing() {
        // getDialog may be null, so it is checked before isShowing.
        return (getDialog() != null && getDialog().isShowing());
    }

    private void scheduleAccessibilityFocus() {
        AccessibilityManager am = (AccessibilityManager) getActivity().getSystemService(
                Context.ACCESSIBILITY_SERVICE);
        if (am.isEnabled()) {
            // After one second, re-announces the dialog window to accessibility services; isAdded
            // guards against the fragment having been removed in the meantime.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        getDialog().getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                    }
                }
            }, 1000);
        }
    }

    private void showIncorrectPassword() {
        errorContainer.setVisibility(View.VISIBLE);
        errorMessage.setText(R.string.incorrect_password);
        // Also spoken, so screen-reader users hear the error.
        AccessibilityUtils.announce(errorContainer, errorMessage.getText().toString());
    }

    public static void showDialog(FragmentManager fm, String uri) {
        FragmentTransaction ft = fm.beginTransaction();
        // An earlier dialog under this tag is removed in the same transaction that adds the new
        // one, so only one is shown.
        Fragment renameDialogFragment = fm.findFragmentByTag("JoinPChatPasswordFragment");

        if (null != renameDialogFragment) {
            ft.remove(renameDialogFragment);
        }

        PChatPasswordDialog dFragment = new PChatPasswordDialog();
        Bundle bundle = new Bundle();
        bundle.putString("uri", uri);
        dFragment.setArguments(bundle);
        dFragment.show(ft, "JoinPChatPasswordFragment");
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("TO_CHAT_URI", uri);
        bundle.putString("CHAT_TYPE",  IMConversationType.PERSISTENT_GROUP_CHAT.toString());
        // The launcher's bundle names the target URI and the persistent-chat type; the typed
        // password goes with the join request.
        PersistentChatManager.getInstance().openChatWithUri(
                new GroupChatLauncher(getActivity(), null, bundle),
                uri, false, passwordField.getText().toString());
        // Set after the request is made; onEvent acts only while this is true.
        joinPending = true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            uri = getArguments().getString("uri");
        }
    }
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle onSavedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View rootView = View.inflate(getActivity(), R.layout.pchat_password_dialog, null);

        errorContainer = (LinearLayout) rootView.findViewById(R.id.error_container);
        errorMessage = (TextView) rootView.findViewById(R.id.error_msg);
        passwordField = (EditText) rootView.findViewById(R.id.password);
        passwordField.addTextChangedListener(this);
        // A recreated dialog starts with no pending join.
        joinPending = false;

        builder.setTitle(R.string.password_label);
        builder.setView(rootView);
        // The null listener is replaced in onStart. AlertDialog's own handler would dismiss on
        // click, while the listener set there leaves the dialog open for a retry.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(false);

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onEvent(final JoinPasswordRequiredEvent event) {
        // Acts only on an event for this dialog's URI with passwordRequired false, while a submit
        // is pending and the dialog is visible.
        if (joinPending
                && !event.passwordRequired
                && isDialogShowing()
                && TextUtils.equals(event.uri, uri)) {
            showIncorrectPassword();
            // Clearing the field fires onTextChanged with empty text, which disables OK but leaves
            // the error visible until the user types again.
            passwordField.setText("");
            PersistentChatManager.getInstance().clearActiveUri();
            // Further events are ignored until the next submit.
            joinPending = false;
        }
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, and its buttons exist only after that, so getButton must
        // come later.
        super.onStart();

        // Registered only while started, so events posted while stopped are not received.
        EventBus.getDefault().register(this);
        scheduleAccessibilityFocus();

        AlertDialog dialog = (AlertDialog) getDialog();
        positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Applies onTextChanged's rule to whatever text the field already holds, for example after
        // recreation.
        positiveButton.setEnabled(!TextUtils.isEmpty(passwordField.getText()));
        positiveButton.setOnClickListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        AlertDialog dialog = (AlertDialog) getDialog();
        Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Example: typing "a" enables OK and hides any error; deleting back to empty disables OK
        // and leaves the error container as it was.
        btnOk.setEnabled(!TextUtils.isEmpty(charSequence));
        if (!TextUtils.isEmpty(charSequence)) {
            errorContainer.setVisibility(View.GONE);
        }
    }

}
