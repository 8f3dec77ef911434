/*
 * Runs the email step of sign-in. onViewCreated binds the layout, wires the text, editor, touch
 * and click listeners, and loads the account link from the LifeCycleManager. On submit, a trimmed
 * address that has a domain part goes to the LifeCycleManager; a missing network or a malformed
 * address shows a hint instead. From onCreate to onDestroy the fragment listens for lifecycle
 * states: it puts the sign-in button into loading with a phase label while discovering or signing
 * in, and re-enables it when signed out. The loading flag and last error code are saved with the
 * instance state and replayed when the view is recreated.
 */
package com.cisco.jabber.signin.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.legacy.widget.Space;

import app.compat.AccessibilityUtils;
import app.compat.ViewUtils;
import app.startup.BaseFragment;
import com.cisco.jabber.signin.ui.ErrorHintView;
import app.ui.links.ColoredLinkSpan;
import app.ui.links.NetworkDiagnoseSpan;
import app.ui.links.ProblemReportSpan;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.systemservicemodule.LifeCycleState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.lifecycle.ErrorMessages;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.signin.widgets.AdvancedSettingDialogFragment;
import com.cisco.jabber.signin.widgets.ProgressButton;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.IntunePolicy;
import com.cisco.jabber.utils.Logger;

/**
 * Also gives SignInActivity a scroll offset that brings the sign-in button into view.
 */
public class InputEmailFragment extends BaseFragment
        implements LifeCycleManager.LifeCycleStateListener, SignInActivity.ScrollOffsetProvider {
    /**
     * Argument key for the startup flag. When it is true, onViewCreated prefills the stored
     * username, locks the field and starts the lifecycle.
     */
    private static final String KEY_B_STARTUP = "KEY_B_STARTUP";
    /**
     * Saved-state key under which the long errorCode field is stored.
     */
    private static final String KEY_ERROR_MESSAGE = "KEY_ERROR_MESSAGE";
    /**
     * Saved-state key for whether emailSwitcher was in its loading state.
     */
    private static final String KEY_LOADING = "isloading";

    protected LinearLayout contextFragment;
    protected AutoCompleteTextView emailEdit;
    protected TextView advancedSettings;
    protected TextView changeAccountType;
    protected ImageView jabberLogo;
    protected ImageView titleImage;
    protected ViewGroup errorHintPanel;
    protected ErrorHintView errorHintController;
    protected Space emailSpace;

    private LifeCycleManager lifecycleService;
    /**
     * Last error code recorded by buildErrorMessage or showErrorCode; 0 means no hint.
     * setSignInEnabled(false) sets it back to 0, and it is saved across recreation.
     */
    private long errorCode = 0L;
    /**
     * Sign-in button. While it is loading, updateSignInButton leaves its enabled state alone.
     */
    private ProgressButton emailSwitcher;
    /**
     * May be missing from the layout, so each use checks it for null.
     */
    private ImageButton clearButton;

    /**
     * Startup presentation: stops loading, hides both account links and shows the logo and title
     * images.
     */
    private void showStartupLogo() {
        emailSwitcher.setLoading(false);
        advancedSettings.setVisibility(View.GONE);
        changeAccountType.setVisibility(View.GONE);
        jabberLogo.setVisibility(View.VISIBLE);
        titleImage.setVisibility(View.VISIBLE);
    }

    /**
     * isFromAuthentication is true when applyAuthState passes a nonzero code. In that case, with
     * accessibility enabled, focus is left where it is; otherwise the email field requests focus.
     */
    private void showEmailInput(boolean isFromAuthentication) {

        contextFragment.setVisibility(View.VISIBLE);
        emailEdit.setVisibility(View.VISIBLE);
        updateSignInButton();
        // The field is re-enabled only when the Intune policy allows local saving; otherwise it
        // keeps the disabled state set in bindViews.
        if (IntunePolicy.instance.canSaveLocally()) {
            emailEdit.setEnabled(true);
        }

        loadServiceState();
        boolean accessibilityEnabled = AccessibilityUtils.isAccessibilityEnabled(requireContext());
        if (!accessibilityEnabled || !isFromAuthentication) {
            emailEdit.requestFocus();
        }
    }

    /**
     * true returns to idle: loading stops and the clear and sign-in buttons are re-enabled. false
     * shows loading, disables the clear button, sets errorCode to 0 and hides the keyboard. The
     * busy branch does not call setEnabled(false) on emailSwitcher; it only switches it to
     * loading.
     */
    private void setSignInEnabled(boolean isEnable) {
        if (isEnable) {
            emailSwitcher.setLoading(false);
            if (clearButton != null) {
                clearButton.setEnabled(true);
            }
            emailSwitcher.setEnabled(true);
        } else {
            emailSwitcher.setLoading(true);
            if (clearButton != null) {
                clearButton.setEnabled(false);
            }
            // Because of this, a busy state saved in onSaveInstanceState carries code 0, and
            // restoring it hides the hint.
            errorCode = 0;
            hideKeyboard();
        }
        if (IntunePolicy.instance.canSaveLocally()) {
            emailEdit.setEnabled(isEnable);
        }
    }

    /**
     * Uses errorMessage when given, otherwise the catalogue text for errorCode, and records
     * errorCode in the field. Except for codes 1100 and 1011, a space and a link phrase are
     * appended. Example: message "No network" (10 chars) gives "No network " (11), so the span
     * runs from 11 to 11 plus the length of the link phrase and covers only that phrase.
     */
    private Spannable buildErrorMessage(long errorCode, String errorMessage) {
        // The catalogue lookup happens even when errorMessage is supplied; the cast narrows the
        // long code to int.
        String errorString = ErrorMessages.getErrorMessage((int) errorCode);
        this.errorCode = errorCode;
        Spannable spannableMessage;
        StringBuilder sb = errorMessage != null ? new StringBuilder(errorMessage) : new StringBuilder(errorString);

        // These two codes get the message alone, with no link.
        if ((errorCode == 1100L) || (errorCode == 1011L)) {
            spannableMessage = new SpannableString(sb);
        } else {
            sb.append(" ");
            int startPos = sb.length();
            // Recoverable errors get the network diagnose link and text; every other code gets the
            // problem-report link.
            boolean hasError = ErrorMessages.isRecoverableError(errorCode);
            sb.append(getString(hasError ? R.string.diagnose_err : R.string.discover_send_prt));
            ColoredLinkSpan spanner = hasError ? new NetworkDiagnoseSpan() : new ProblemReportSpan();
            int endPos = sb.length();
            spannableMessage = new SpannableString(sb);
            // With INCLUSIVE_EXCLUSIVE, text inserted at startPos joins the span and text inserted
            // at endPos does not.
            spannableMessage.setSpan(spanner, startPos, endPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spannableMessage;
    }

    private void onEmailTextChanged() {
    }

    /**
     * Only these three states change the UI; any other state leaves it as it is.
     */
    private void updateForLifeCycle(LifeCycleState state) {
        if (state == LifeCycleState.SIGNEDOUT) {
            setSignInEnabled(true);
        } else if (state == LifeCycleState.DISCOVERING) {
            setSignInEnabled(false);
            // The label is set after setSignInEnabled(false) has put the button into loading, so
            // the loading text shows the current phase.
            emailSwitcher.setLoadingText(R.string.finding_services);
            advancedSettings.setVisibility(View.GONE);
        } else if (state == LifeCycleState.SIGNINGIN) {
            setSignInEnabled(false);
            emailSwitcher.setLoadingText(R.string.signing_in);
            advancedSettings.setVisibility(View.GONE);
        }
    }

    private void hideKeyboard() {
        // close the keyboard
        View currentFocus = getActivity().getWindow().peekDecorView();
        if (currentFocus != null && currentFocus.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }

    /**
     * Zero hides the hint panel and shows the spacer in its place. Any other code loads
     * ErrorHintView with the code and the built message, refreshes it, and swaps the spacer for
     * the panel; the two views are toggled as a pair.
     */
    private void showErrorCode(long errorCode) {
        this.errorCode = errorCode;
        if (errorCode == 0) {
            errorHintPanel.setVisibility(View.GONE);
            emailSpace.setVisibility(View.VISIBLE);
        } else {
            errorHintController.setErrorCode((int) errorCode);
            Spannable errorMessage = buildErrorMessage(errorCode, null);
            errorHintController.setErrorMessage(errorMessage);
            errorHintController.refresh(getActivity());
            errorHintPanel.setVisibility(View.VISIBLE);
            emailSpace.setVisibility(View.GONE);
        }
    }

    private void bindViews(final View contentView) {
        errorHintPanel = contentView.findViewById(R.id.error_hint_panel);
        emailSpace = contentView.findViewById(R.id.email_space);
        // ErrorHintView wraps the panel found just above, so this line must follow that lookup.
        errorHintController = new ErrorHintView(errorHintPanel);
        contextFragment = contentView.findViewById(R.id.contextFragment);
        emailEdit = contentView.findViewById(R.id.email_addr_edit);
        clearButton = contentView.findViewById(R.id.edit_clear_btn);
        advancedSettings = contentView.findViewById(R.id.advanced_settings);
        changeAccountType = contentView.findViewById(R.id.change_account_type);
        jabberLogo = contentView.findViewById(R.id.ciscoJabberLogo);
        titleImage = contentView.findViewById(R.id.cisco_jabber_for_android_title);
        emailSwitcher = contentView.findViewById(R.id.input_email_switcher);
        JabberUtils.hideBetaTag(contentView);

        // When the policy forbids local saving, the field starts disabled, and the later enable
        // paths skip it because they check the same policy.
        if (!IntunePolicy.instance.canSaveLocally()) {
            emailEdit.setEnabled(false);
        }
    }

    /**
     * Runs after bindViews. emailEdit and clearButton are null-checked, but the switcher and both
     * links are used directly.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners() {
        if (emailEdit != null) {

            emailEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    onEmailTextChanged();
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // After each edit, the sign-in button tracks whether the text has a domain
                    // part, and the clear button shows only for non-blank text.
                    updateSignInButton();
                    updateClearButton();
                }
            });

            emailEdit.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> InputEmailFragment.this
                    .onEditorAction(v, actionId, event));
            // Turns a down-then-up touch into performClick, which is why the
            // ClickableViewAccessibility lint is suppressed. Returning false lets the text view
            // still handle the touch.
            emailEdit.setOnTouchListener(new View.OnTouchListener() {

                boolean touchDown = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchDown = true;
                    }

                    if (event.getAction() == MotionEvent.ACTION_UP && touchDown) {
                        touchDown = false;
                        v.performClick();
                    }
                    return false;
                }
            });
        }

        emailSwitcher.setOnClickListener(view -> InputEmailFragment.this.onSwitcherClicked(view));
        advancedSettings.setOnClickListener(v -> InputEmailFragment.this.onAdvancedClicked(v));
        changeAccountType.setOnClickListener(v -> InputEmailFragment.this.onAdvancedClicked(v));
        if (clearButton != null) {
            clearButton.setOnClickListener(v -> InputEmailFragment.this.onClearClicked(v));
        }
    }

    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // IME_NULL covers the enter key. Submission happens only while the sign-in button is
        // enabled, that is, while the text has a domain part and nothing is loading.
        if ((actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) &&
                emailSwitcher.isEnabled()) {
            submitEmail();
        }
        // Returning false leaves the event to the default editor-action handling.
        return false;
    }

    private void onSwitcherClicked(View view) {
        submitEmail();
    }

    /**
     * Both the advanced-settings link and the change-account link open this same dialog as a child
     * fragment. The keyboard is hidden and focus cleared first.
     */
    private void onAdvancedClicked(View view) {
        new AdvancedSettingDialogFragment().show(getChildFragmentManager(), "Show Advanced Setting");
        hideKeyboard();
        emailEdit.clearFocus();
    }

    /**
     * Setting empty text fires the TextWatcher, which refreshes the sign-in and clear buttons.
     */
    private void onClearClicked(View view) {
        if ((emailEdit != null) && isAdded()) {
            emailEdit.setText("");
        }
    }

    /**
     * @param startup     stored under "KEY_B_STARTUP"
     * @param lastFailure stored under "KEY_I_ERROR_CODE"
     */
    public static InputEmailFragment newInstance(boolean startup, long lastFailure) {
        final InputEmailFragment fragment = new InputEmailFragment();
        fragment.putArguments(startup, lastFailure);
        return fragment;
    }

    /**
     * Shows both links: the first with the chosen account's sign-in label, the second with the
     * change-account text. Setting the content description to null makes accessibility read the
     * visible label instead of the description set in showAdvancedSettingsLink.
     */
    private void showChangeAccountLink(@StringRes int advancedSettingsMsg, @StringRes int changeAccountMsg) {
        advancedSettings.setText(advancedSettingsMsg);
        advancedSettings.setVisibility(View.VISIBLE);
        advancedSettings.setContentDescription(null);
        changeAccountType.setVisibility(View.VISIBLE);
        changeAccountType.setText(changeAccountMsg);
    }

    /**
     * Each account-specific variant pairs its label with the same change-account text.
     */
    private void showChangeAccount(@StringRes int advancedSettingsMsg) {
        showChangeAccountLink(advancedSettingsMsg, R.string.change_account);
    }

    protected void showSignInCup() {
        showChangeAccount(R.string.sign_in_to_cup);
    }

    protected void showSignInPhone() {
        showChangeAccount(R.string.sign_in_to_phone);
    }

    protected void showSignInTeams() {
        showChangeAccount(R.string.sign_in_to_teams);
    }

    protected void showSignInWebex() {
        showChangeAccount(R.string.sign_in_to_webex);
    }

    /**
     * A nonzero code counts as coming from a failed authentication, which decides focus in
     * showEmailInput. The code is then shown, or the hint hidden for 0.
     */
    public void applyAuthState(long errorCode) {
        showEmailInput((errorCode != 0L));
        showErrorCode(errorCode);
    }

    /**
     * Account types are checked in the order CUP, Webex, phone, CUCM, Teams, and the first
     * selected one wins. If an account type is reported selected but none of these match, the
     * links stay as they were.
     */
    public void applyAdvancedSettings(AdvancedSettingDialogFragment advDialog) {
        if (advDialog.hasAccountTypeSelected()) {
            if (advDialog.isCupSelected()) {
                showSignInCup();
            } else if (advDialog.isWebexSelected()) {
                showSignInWebex();
            } else if (advDialog.isPhoneSelected()) {
                showSignInPhone();
            } else if (advDialog.isCucmSelected()) {
                showSignInCucm();
            } else if (advDialog.isTeamsSelected()) {
                showSignInTeams();
            }
        } else {
            showAdvancedSettingsLink();
        }
    }

    /**
     * Returns early while loading, so text changes or a view restore cannot re-enable a busy
     * button.
     */
    protected void updateSignInButton() {
        if ((emailEdit == null) || emailSwitcher.isLoading()) {
            return;
        }

        String emailAddress = emailEdit.getText().toString().trim();

        // Whenever nothing is loading and the policy allows it, the field is re-enabled, even
        // after onViewCreated's startup path set it disabled.
        if (IntunePolicy.instance.canSaveLocally()) {
            emailEdit.setEnabled(true);
        }

        // Enabled only when JabberUtils.hasEmailDomainPart accepts the trimmed text.
        emailSwitcher.setEnabled(JabberUtils.hasEmailDomainPart(emailAddress));
    }

    @Override
    public int getScrollOffset(ViewGroup contentView) {
        return ViewUtils.computeScrollOffsetToView(contentView, emailSwitcher);
    }

    @Override
    public void onLifeCycleStateChanged(LifeCycleState newState) {
        updateForLifeCycle(newState);
    }

    /**
     * Blank or whitespace-only text hides the clear button.
     */
    protected void updateClearButton() {
        if (clearButton == null) {
            return;
        }
        boolean emptyText = emailEdit.getText().toString().trim().isEmpty();
        clearButton.setVisibility(emptyText ? View.GONE : View.VISIBLE);
    }

    /**
     * Checks the network first, then the address form, and only then sends. Both failure hints
     * pass code 0 with a custom message. Since 0 is neither 1100 nor 1011, the message also gets a
     * link, and buildErrorMessage sets errorCode to 0, so these hints are not restored after
     * recreation.
     */
    protected void submitEmail() {
        String emailAddress = emailEdit.getText().toString().trim();

        if (!JabberUtils.isNetworkConnected()) {
            errorHintController.setErrorCode(0);
            errorHintController.setErrorMessage(
                    buildErrorMessage(0L, getActivity().getString(R.string.no_network_conn_text96)));
            errorHintController.refresh(getActivity());
            errorHintPanel.setVisibility(View.VISIBLE);
            emailSpace.setVisibility(View.GONE);
        } else {
            if (!JabberUtils.hasEmailDomainPart(emailAddress)) {
                Spannable errorMessage = buildErrorMessage(0L,
                        getActivity().getString(R.string.invalid_email_addr_text96));
                errorHintController.setErrorMessage(errorMessage);
                errorHintController.refresh(getActivity());
                errorHintController.setErrorCode(0);
                errorHintPanel.setVisibility(View.VISIBLE);
                errorHintController.show();
                emailSpace.setVisibility(View.GONE);
            } else {
                errorHintPanel.setVisibility(View.GONE);
                emailSpace.setVisibility(View.VISIBLE);

                // Only a trimmed address with a domain part reaches the lifecycle manager.
                JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager()
                        .sendEmailMessage(emailAddress);
            }
        }
    }

    /**
     * Maps the manual authenticator id to a link label: 1200 to CUP, 1201 to Webex, 2100 to phone,
     * 1000 to CUCM and 2000 to Teams. Any other id leaves the links unchanged. Without a manual
     * selection, the plain advanced-settings link is shown.
     */
    public void loadServiceState() {
        final LifeCycleManager lifecycle = JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager();
        if (lifecycle.hasManualAuthenticatorSelected()) {
            long authenticatorId = lifecycle.getManualSelection().authenticatorId;
            if (authenticatorId == 1200L) {
                showSignInCup();
            }
            else if (authenticatorId == 1201L) {
                showSignInWebex();
            } else if (authenticatorId == 2100L) {
                showSignInPhone();
            } else if (authenticatorId == 1000L) {
                showSignInCucm();

            } else if (authenticatorId == 2000L) {
                showSignInTeams();
            }
        } else {
            showAdvancedSettingsLink();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(Logger.LoggerModule.LIFECYCLE, InputEmailFragment.class, "onCreate", null);
        // The manager is kept in a field so onDestroy can remove the same listener it adds here.
        lifecycleService = JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager();
        lifecycleService.addStateListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_input_email, container, false);
    }

    @Override
    public void onDestroy() {
        Logger.info(Logger.LoggerModule.LIFECYCLE, getClass(), "onDestroy", null);
        lifecycleService.removeStateListener(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        emailEdit.clearFocus();
    }

    /**
     * The loading flag and error code saved here are read back near the end of onViewCreated.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_LOADING, emailSwitcher.isLoading());
        outState.putLong(KEY_ERROR_MESSAGE, errorCode);
    }

    /**
     * Views must be bound before listeners are attached and before loadServiceState updates the
     * links.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setupListeners();
        loadServiceState();

        // Arguments are set by newInstance through putArguments. On the startup path, credentials
        // are saved and the stored username is prefilled and locked, with the logo shown before
        // the lifecycle starts.
        if (getArguments().getBoolean(KEY_B_STARTUP, false)) {
            lifecycleService.saveCredentials();
            String credential = JcfServiceManager.getInstance().getSystemServiceManager().getCredentials().getUsername();
            emailEdit.setText(credential);
            emailEdit.setEnabled(false);
            showStartupLogo();
            lifecycleService.start();
        }

        ActionBar actionBar = getSupportActionBarOrNull();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // Restore State from savedInstanceState
        if (savedInstanceState != null) {
            // A saved loading flag brings back the busy state; a saved nonzero code shows the hint
            // again.
            setSignInEnabled(!savedInstanceState.getBoolean(KEY_LOADING, false));
            long errorcode = savedInstanceState.getLong(KEY_ERROR_MESSAGE, 0L);
            showErrorCode(errorcode);
        }

        // Final refresh of the button; it has no effect while loading.
        updateSignInButton();
    }

    /**
     * Ignored once the fragment is detached, so a dialog result that arrives late does not touch
     * the views.
     */
    public void onAdvancedSettingsResult(AdvancedSettingDialogFragment advDialog) {
        if ((getActivity() != null) && isAdded()) {
            applyAdvancedSettings(advDialog);
        }
    }

    /**
     * Default link when no account type is chosen. It sets an accessibility description and hides
     * the change-account link.
     */
    protected void showAdvancedSettingsLink() {
        advancedSettings.setText(R.string.advanced_settings);
        advancedSettings.setVisibility(View.VISIBLE);
        advancedSettings.setContentDescription(getString(R.string.advanced_settings_acc));
        changeAccountType.setVisibility(View.GONE);
    }

    /**
     * Both values go into a fresh Bundle that becomes the fragment's arguments.
     */
    protected void putArguments(boolean startup, long lastFailure) {
        final Bundle args = new Bundle();
        args.putLong("KEY_I_ERROR_CODE", lastFailure);
        args.putBoolean(KEY_B_STARTUP, startup);
        setArguments(args);
    }

    protected void showSignInCucm() {
        showChangeAccount(R.string.sign_in_to_cucm);
    }
}
