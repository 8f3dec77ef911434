/*
 * Reads its texts from the launching intent in onMAMCreate and shows only what is set: the title
 * through setTitle and onTitleChanged, the message through setDialogMessage, and each button
 * through setButtonText, which also makes it visible. The static show helpers build that intent
 * and start it. Subclasses call the setters after super.onMAMCreate, since the views are looked up
 * there, and every button click ends in finish.
 */
package com.cisco.jabber.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.cisco.im.intune.R;

import app.startup.TapjackProtectedActivity;

/**
 * An activity shown as an alert: a title, a message and up to three buttons (android.R.id.button1
 * positive, button2 negative, button3 neutral). Its intent may carry the texts (title_id,
 * message_id or message_text, button_positive_text_id, button_negative_text_id); subclasses may set
 * them instead. A button click finishes it; subclasses act on the click first.
 */
public class DialogActivity extends TapjackProtectedActivity implements View.OnClickListener {

    private TextView titleView;
    private TextView messageView;
    private Button positiveButton;
    private Button negativeButton;
    private Button neutralButton;

    /**
     * Both show helpers start through here, so either can be called with an application or service
     * context as well as an activity.
     */
    private static void start(Context context, Intent intent) {
        // A context that is not an activity has no task to start in.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Shows a dialog with the title, message and positive button texts given by resource id.
     */
    public static void show(Context context, @StringRes int titleId, @StringRes int messageId, @StringRes int positiveTextId) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra("title_id", titleId);
        intent.putExtra("message_id", messageId);
        intent.putExtra("button_positive_text_id", positiveTextId);
        start(context, intent);
    }

    /**
     * Shows a dialog with the given message; cancelable lets a touch outside or back close it.
     */
    public static void showDialog(Context context, @StringRes int titleId, String message, @StringRes int positiveTextId, boolean cancelable) {
        // The message goes as text, which onMAMCreate prefers over a message id; unlike show, this
        // helper also sets cancelable.
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra("title_id", titleId);
        intent.putExtra("message_text", message);
        intent.putExtra("button_positive_text_id", positiveTextId);
        intent.putExtra("cancelable", cancelable);
        start(context, intent);
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        titleView = findViewById(R.id.dialog_title);
        messageView = findViewById(R.id.dialog_message);
        positiveButton = findViewById(android.R.id.button1);
        negativeButton = findViewById(android.R.id.button2);
        neutralButton = findViewById(android.R.id.button3);
        // All three buttons share this activity as listener, so an onClick that needs to tell them
        // apart must check the view id.
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        neutralButton.setOnClickListener(this);

        Intent intent = getIntent();
        // Without the extra, a touch outside does not close the dialog; show leaves it unset, so
        // its dialogs stay open on an outside touch.
        setFinishOnTouchOutside(intent.getBooleanExtra("cancelable", false));
        int titleId = intent.getIntExtra("title_id", 0);
        // 0 stands for an absent extra, since valid resource ids are nonzero; setTitle reaches
        // onTitleChanged, which fills titleView.
        if (titleId != 0) {
            setTitle(titleId);
        }
        String message = intent.getStringExtra("message_text");
        int messageId = intent.getIntExtra("message_id", 0);
        // Text wins over id. An empty string counts as absent, so message_id is used then; with
        // neither, the message view keeps its layout state.
        if (!TextUtils.isEmpty(message)) {
            setDialogMessage(message);
        } else if (messageId != 0) {
            setDialogMessage(messageId);
        }
        int positiveId = intent.getIntExtra("button_positive_text_id", 0);
        if (positiveId != 0) {
            setPositiveButtonText(positiveId);
        }
        // Only the positive and negative texts come from the intent; the neutral button can be set
        // only by a subclass.
        int negativeId = intent.getIntExtra("button_negative_text_id", 0);
        if (negativeId != 0) {
            setNegativeButtonText(negativeId);
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // The null check covers title changes that arrive before onMAMCreate assigns titleView; an
        // empty title hides the view.
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
    }

    public void setDialogMessage(@StringRes int messageId) {
        setDialogMessage(getString(messageId));
    }

    public void setDialogMessage(CharSequence message) {
        // messageView is assigned in onMAMCreate, so this must not be called before that has run.
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    private static void setButtonText(Button button, @StringRes int textId) {
        // Giving a button text also shows it; nothing here hides it again.
        button.setText(textId);
        button.setVisibility(View.VISIBLE);
    }

    public void setPositiveButtonText(@StringRes int textId) {
        setButtonText(positiveButton, textId);
    }

    public void setNegativeButtonText(@StringRes int textId) {
        setButtonText(negativeButton, textId);
    }

    public void setNeutralButtonText(@StringRes int textId) {
        setButtonText(neutralButton, textId);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
