/*
 * Shared base for account-style setting screens. It inflates one common form (setup switch,
 * username, password, two server fields with IP tags, submit and reset buttons, disconnect-notify
 * and telephony switches) and leaves filling it in to subclasses. onAttach must run first, because
 * bindViews reads the phone config delegate fetched there. onCreateView then binds the views and
 * calls the subclass's initContent. Every edit in the four inputs ends in updateButtonState, which
 * asks the subclass's isInputValid, and both the keyboard action and the button click end in the
 * subclass's submitAccount.
 */
package com.cisco.jabber.setting;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.systemservicemodule.IPAddressFamily;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.PhoneConfigDelegate;
import com.cisco.jabber.widget.ConnectBar;
import com.cisco.jabber.widget.SwitchCompatView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.nio.charset.Charset;
import java.util.HashMap;

import app.compat.ViewUtils;
import app.security.SecureBytes;

/**
 * Common part of account settings
 */
public abstract class AccountSettingFragment extends BaseSettingFragment {

    /**
     * Maps an IPAddressFamily's toString form to the string resource shown in a server's IP tag.
     * It has entries only for IPV4 and IPV6, and the tag methods look it up only for families
     * other than null and Unknown.
     */
    private static HashMap<String, Integer> IP_FAMILY_LABELS = new HashMap<>();
    static {
        IP_FAMILY_LABELS.put(IPAddressFamily.IPV4.toString(), R.string.ipv4);
        IP_FAMILY_LABELS.put(IPAddressFamily.IPV6.toString(), R.string.ipv6);
    }

    SwitchCompatView setupSwitch;
    LinearLayout signInLayout;

    TextInputLayout usernameLayout;
    TextInputLayout passwordLayout;
    TextInputLayout server1Layout;
    TextInputLayout server2Layout;

    TextInputEditText usernameInput;
    TextInputEditText passwordInput;
    TextInputEditText server1Input;
    TextInputEditText server2Input;

    FrameLayout server1Container;
    FrameLayout server2Container;

    TextView ipTagServer1;
    TextView ipTagServer2;

    Button accountButton;

    TextView signInDescription;
    Button resetButton;

    LinearLayout setupSwitchLayout;

    /**
     * The eight-asterisk placeholder held as UTF-8 bytes, matching the text a field shows when a
     * secret is already stored.
     */
    protected final SecureBytes maskedPassword = new SecureBytes(
            "********".getBytes(Charset.forName("UTF-8"))
    );

    TextView webexSiteLink;
    SwitchCompatView disconnectNotifySwitch;
    /**
     * Fetched in onAttach and used by bindViews to read and write the disconnect-notify flag, so
     * it stays null until the fragment is attached.
     */
    private PhoneConfigDelegate serviceConfig;
    SwitchCompatView telephonySwitch;

    //only enable accountButton when the mandatory fields are not empty
    final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            /* don't care */
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            /* don't care */
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after each edit of the username or password, so the button tracks validity
            // while the user types.
            updateButtonState();
        }
    };
    /**
     * Shared by all four inputs unless a subclass replaces it. The keyboard action key submits
     * only when the button is currently enabled.
     */
    final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            if (accountButton.isEnabled()) {
                submitAccount();
            }
            // Returning false leaves the action unconsumed, so the keyboard's default handling of
            // the action still runs after a submit.
            return false;
        }
    };
    ConnectBar connectBar;


    /**
     * Returns an empty string for an enabled field and the localized disabled notice otherwise, so
     * a description mentions the state only when input is blocked.
     */
    private String disabledHint(@NonNull EditText et) {
        return et.isEnabled() ? "" : getString(R.string.acc_disabled);
    }

    /**
     * A valid form makes the button visible and enabled. An invalid one only disables it and
     * leaves its visibility as it was, so a button hidden earlier stays hidden until the input
     * first becomes valid.
     */
    private void updateButtonState() {
        if (isInputValid()) {
            accountButton.setVisibility(View.VISIBLE);
            accountButton.setEnabled(true);
        } else {
            accountButton.setEnabled(false);
        }
    }

    /**
     * Submit user inputs
     */
    protected abstract void submitAccount();

    /**
     * Init the UI of account setting
     */
    protected abstract void initContent();

    /**
     * Looks up every form view and attaches listeners. It is called from onCreateView before
     * initContent, so subclasses can rely on every field being bound. Username and password get
     * the validity watcher; the server fields get the auto-shrink watcher, which also refreshes
     * the button.
     */
    protected void bindViews(View rootView) {
        setupSwitch = rootView.findViewById(R.id.setting_account_setup_switch);
        setupSwitchLayout = rootView.findViewById(R.id.setting_account_setup_switch_layout);
        signInLayout = rootView.findViewById(R.id.account_sign_in_layout);
        connectBar = (ConnectBar) rootView.findViewById(R.id.account_connectbar);
        signInDescription = (TextView) rootView.findViewById(R.id.setting_account_sign_in_description);

        usernameLayout = rootView.findViewById(R.id.setting_account_username_layout);
        usernameInput = rootView.findViewById(R.id.setting_account_username);
        usernameInput.addTextChangedListener(textWatcher);
        usernameInput.setOnEditorActionListener(editorActionListener);

        passwordLayout = rootView.findViewById(R.id.setting_account_password_layout);
        passwordInput = rootView.findViewById(R.id.setting_account_password);
        passwordInput.addTextChangedListener(textWatcher);
        passwordInput.setOnEditorActionListener(editorActionListener);

        server1Layout = rootView.findViewById(R.id.setting_account_server1_layout);
        server1Input = rootView.findViewById(R.id.setting_account_server1);
        server1Input.addTextChangedListener(new AutoShrinkTextWatcher(server1Input));
        server1Input.setOnEditorActionListener(editorActionListener);

        server2Layout = rootView.findViewById(R.id.setting_account_server2_layout);
        server2Input = rootView.findViewById(R.id.setting_account_server2);
        server2Input.addTextChangedListener(new AutoShrinkTextWatcher(server2Input));
        server2Input.setOnEditorActionListener(editorActionListener);

        server1Container = rootView.findViewById(R.id.setting_account_server1_container);
        server2Container = rootView.findViewById(R.id.setting_account_server2_container);
        ipTagServer1 = rootView.findViewById(R.id.ip_tag_server1);
        ipTagServer2 = rootView.findViewById(R.id.ip_tag_server2);
        accountButton = (Button) rootView.findViewById(R.id.setting_account_btn);
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAccount();
            }
        });

        resetButton = (Button) rootView.findViewById(R.id.setting_reset_btn);
        // Starts hidden for every subclass, so a screen that needs it must show it itself.
        resetButton.setVisibility(View.GONE);

        disconnectNotifySwitch = (SwitchCompatView) rootView.findViewById(R.id.setting_switch_disconnect_notify);
        // The initial state comes from the stored config before the listener is attached, and each
        // later toggle is written straight back.
        disconnectNotifySwitch.setChecked(serviceConfig.isPhoneDisconnectNotify());
        disconnectNotifySwitch.setOnCheckedChangeListener(new SwitchCompatView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(View switchCompatView, boolean isChecked) {
                serviceConfig.setPhoneDisconnectNotify(isChecked);
            }
        });

        // Unlike the other lookups, this one throws if the view is missing instead of leaving the
        // field null.
        telephonySwitch = (SwitchCompatView) ViewUtils.requireViewByIdOrThrow(rootView, R.id.setting_switch_disable_telephony_service);

        webexSiteLink = (TextView) rootView.findViewById(R.id.setting_link_change_webex_meeting_site);
    }

    /**
     * Check the user inputs is valid or invalid
     *
     * @return if it has validated the inputs
     */
    protected abstract boolean isInputValid();

    /**
     * Show or hide connect progress bar
     */
    protected void showConnectProgress(boolean isShowed) {
        if (isShowed) {
            connectBar.showProgress();
        } else {
            connectBar.hideProgress();
        }
    }

    /**
     * Builds the spoken description of server 1's container from its hint, text, IP family and
     * enabled state. With empty text and no known family it reads hint, edit-box label, disabled
     * notice. With text and a known family it reads text, ip-type label, family name, edit-box
     * label, hint, disabled notice, so the typed value comes first when present.
     */
    protected void updateServer1Description(IPAddressFamily family) {
        if (TextUtils.isEmpty(server1Input.getText())) {
            // A null family and Unknown are treated alike: no family is spoken.
            if (family == null || family == IPAddressFamily.Unknown) {
                server1Container.setContentDescription(server1Input.getHint() + " " + getString(R.string.edit_box) + " " + disabledHint(server1Input));
            } else {
                server1Container.setContentDescription(server1Input.getHint() + " " + getString(R.string.ip_type) + " " + family.toString() + " "
                        + getString(R.string.edit_box) + " " + disabledHint(server1Input));
            }
        } else {
            if (family == null || family == IPAddressFamily.Unknown) {
                server1Container.setContentDescription(server1Input.getText() + " " + getString(R.string.edit_box) + " " + server1Input.getHint() + " " + disabledHint(server1Input));
            } else {
                server1Container.setContentDescription(server1Input.getText() + " " + getString(R.string.ip_type) + " " + family.toString() + " "
                        + getString(R.string.edit_box) + " " + server1Input.getHint() + " " + disabledHint(server1Input));
            }
        }
    }

    /**
     * Same composition as updateServer1Description, applied to server 2's field and container.
     */
    protected void updateServer2Description(IPAddressFamily family) {
        if (TextUtils.isEmpty(server2Input.getText())) {
            if (family == null || family == IPAddressFamily.Unknown) {
                server2Container.setContentDescription(server2Input.getHint() + " " + getString(R.string.edit_box) + " " + disabledHint(server2Input));
            } else {
                server2Container.setContentDescription(server2Input.getHint() + " " + getString(R.string.ip_type) + " " + family.toString() + " "
                        + getString(R.string.edit_box) + " " + disabledHint(server2Input));
            }
        } else {
            if (family == null || family == IPAddressFamily.Unknown) {
                server2Container.setContentDescription(server2Input.getText() + " " + getString(R.string.edit_box) + " " + server2Input.getHint() + " " + disabledHint(server2Input));
            } else {
                server2Container.setContentDescription(server2Input.getText() + " " + getString(R.string.ip_type) + " " + family.toString() + " "
                        + getString(R.string.edit_box) + " " + server2Input.getHint() + " " + disabledHint(server2Input));
            }
        }
    }

    @Override
    public void onAttach(@NonNull Activity context) {
        super.onAttach(context);
        // Fetched here so the delegate exists before onCreateView calls bindViews.
        serviceConfig = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate();
    }

    /**
     * Final, so every subclass follows the same order: inflate the shared layout, bind the views,
     * then let the subclass configure the content.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_account_setting, container, false);
        bindViews(rootView);
        initContent();
        return rootView;
    }

    /**
     * Shows the family label next to server 1, or hides it for a null or Unknown family, then
     * refreshes the spoken description with the same family. When the tag view is absent from the
     * layout it does nothing at all, and the description is not updated either.
     */
    protected void updateServer1Tag(IPAddressFamily family) {
        if (ipTagServer1 != null) {
            if (family == null || family == IPAddressFamily.Unknown) {
                ipTagServer1.setVisibility(View.GONE);
            } else {
                ipTagServer1.setVisibility(View.VISIBLE);
                ipTagServer1.setText(IP_FAMILY_LABELS.get(family.toString()));
            }
            updateServer1Description(family);
        }
    }

    /**
     * Same as updateServer1Tag, for server 2's tag and description.
     */
    protected void updateServer2Tag(IPAddressFamily family) {
        if (ipTagServer2 != null) {
            if (family == null || family == IPAddressFamily.Unknown) {
                ipTagServer2.setVisibility(View.GONE);
            } else {
                ipTagServer2.setVisibility(View.VISIBLE);
                ipTagServer2.setText(IP_FAMILY_LABELS.get(family.toString()));
            }
            updateServer2Description(family);
        }
    }


    /**
     * Watcher for the server fields that resizes the font to fit the address and, after each edit,
     * rechecks whether the form may be submitted.
     */
    private class AutoShrinkTextWatcher implements TextWatcher {

        private EditText editText;

        AutoShrinkTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            /* don't care */
        }

        /**
         * Captures the text and defers the resize with post, so it runs on the UI thread after the
         * current text change has been handled rather than inside this callback.
         */
        @Override
        public void onTextChanged(final CharSequence s, int i, int i1, int i2) {
            final String text = s.toString();
            editText.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            adjustTextSize(text);
                        }
                    }
            );
        }

        /**
         * Resets the field to 16 sp first, so a font shrunk earlier grows back once the text gets
         * shorter or is cleared. It then subtracts both paddings and the measured text width from
         * the view width. Example: width 600 px, padding 20 + 20 px and text 400 px give 600 - 40
         * - 400 = 160, which is below 180, so the font drops to 12 sp. A 300 px text leaves 260
         * and keeps 16 sp.
         */
        private void adjustTextSize(String text) {
            // shrink the font when less than 180 px of room is left
            editText.setTextSize(16);
            if (TextUtils.isEmpty(text)) {
                return;
            }
            // A copy of the field's paint keeps its typeface without altering the view's own
            // paint. Its size is then taken in pixels from the field, which already reflects the
            // 16 sp reset.
            Paint textPaint = new Paint();
            textPaint.set(editText.getPaint());
            textPaint.setTextSize(editText.getTextSize());
            int useWidth = editText.getWidth() - editText.getPaddingLeft() - editText
                    .getPaddingRight() - (int) textPaint.measureText(text);
            if (useWidth < 180) {
                editText.setTextSize(12);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An edit to a server field refreshes the button state just as username and password
            // edits do.
            updateButtonState();
        }
    }
}
