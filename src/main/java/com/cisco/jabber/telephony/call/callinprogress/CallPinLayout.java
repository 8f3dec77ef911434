/*
 * Builds a prompt, a number field and a join button in code. bind supplies the call the PIN goes
 * to, and a click on join sends what is typed.
 */
package com.cisco.jabber.telephony.call.callinprogress;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;

/**
 * Asks for a meeting's PIN when the meeting wants one. The PIN goes to the meeting as key tones,
 * ended by the pound key.
 */
public class CallPinLayout extends LinearLayout {
    private final EditText pinInput;
    private TelephonyConversationDelegate conversationDelegate;

    public CallPinLayout(Context context) {
        this(context, null);
    }

    public CallPinLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        TextView prompt = new TextView(context);
        prompt.setText(R.string.call_pin_prompt);
        addView(prompt);
        pinInput = new EditText(context);
        // Digits only, masked as they are typed.
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinInput.setGravity(Gravity.CENTER);
        addView(pinInput, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        Button joinButton = new Button(context);
        joinButton.setText(R.string.call_pin_join);
        joinButton.setOnClickListener(v -> sendPin());
        addView(joinButton);
    }

    /**
     * Until bind is called, the join button does nothing.
     */
    public void bind(TelephonyConversationDelegate conversationDelegate) {
        this.conversationDelegate = conversationDelegate;
    }

    public void resetInput() {
        pinInput.setText("");
    }

    /**
     * Sends nothing without a bound call or with an empty field. Otherwise each typed character
     * goes as one tone, then '#', so "4821" sends 4, 8, 2, 1, #. The field is not cleared here;
     * resetInput does that.
     */
    private void sendPin() {
        String pin = pinInput.getText().toString();
        if (conversationDelegate == null || TextUtils.isEmpty(pin)) {
            return;
        }
        for (int i = 0; i < pin.length(); i++) {
            conversationDelegate.sendDtmf(pin.charAt(i));
        }
        conversationDelegate.sendDtmf('#');
    }
}
