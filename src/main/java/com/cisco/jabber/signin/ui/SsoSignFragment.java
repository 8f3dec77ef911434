/*
 * Shows the sign-in step for an account whose authenticator is already known: avatar, display
 * name, a sign-in button and, when a manual authenticator is selected, a reset link. Tapping
 * sign-in hides the error hint and starts the LifeCycleManager. State callbacks, received from
 * onCreate to onDestroy, switch the button between loading and idle and hide the reset link while
 * discovering or signing in. Arguments from newInstance supply authId, read in onCreate, and a
 * last error code, shown in onViewCreated; updateAuthState replaces both later. Once a reset is
 * confirmed, state callbacks stop changing the UI.
 */
package com.cisco.jabber.signin.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.legacy.widget.Space;

import app.provision.ProvisionAccount;
import app.startup.BaseFragment;
import app.startup.DialogUtils;
import app.compat.AccessibilityUtils;
import app.compat.ViewUtils;
import com.cisco.jabber.signin.ui.ErrorHintView;
import app.ui.links.ForgotPasswordSpan;
import app.ui.links.NetworkDiagnoseSpan;
import app.ui.links.ProblemReportSpan;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.SecureManagerActivity;
import com.cisco.jabber.jcf.systemservicemodule.LifeCycleState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.lifecycle.ErrorMessages;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.signin.widgets.ProgressButton;
import com.cisco.jabber.system.widgets.AvatarImageView;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;

/**
 * Handles clicks on the sign-in button itself through onClick.
 */
public class SsoSignFragment extends BaseFragment
        implements
        LifeCycleManager.LifeCycleStateListener,
        SignInActivity.ScrollOffsetProvider,
        View.OnClickListener {

    ViewGroup failedHintPanel;
    AvatarImageView avatarView;
    ProgressButton signInSwitcher;
    Space emailSpace;
    /**
     * Authenticator id from the arguments, 1201 when absent. It is read by isSsoAuthId and can be
     * replaced by updateAuthState.
     */
    private long authId;

    TextView resetAccount;
    TextView ssoAccount;

    private ErrorHintView errorHintController;
    /**
     * Set once a reset is confirmed. After that, lifecycle callbacks leave the UI alone while the
     * reset runs.
     */
    private boolean resetRequested;

    /**
     * Codes 609, 1100, 801 and 1011 get plain text, and recoverable errors get a diagnose link.
     * All others get a problem-report link, preceded by a forgot-password link and the "or" text
     * when isSsoAuthId is true and the code is an authentication failure. Example: catalogue text
     * "Failed" becomes "Failed " (7), so the forgot link spans 7 to 7 plus its length, then the
     * "or" text follows, then the report link.
     */
    private Spannable buildErrorMessage(int errorCode) {
        String errorString = ErrorMessages.getErrorMessage(errorCode);
        StringBuilder sb = new StringBuilder(errorString);
        Spannable spannableMessage;
        if ((errorCode == 609)
                || (errorCode == 1100)
                || (errorCode == 801)
                || (errorCode == 1011)) {
            spannableMessage = new SpannableString(sb);
        } else {
            long longErrorCode = errorCode;
            if (ErrorMessages.isRecoverableError(longErrorCode)) {
                sb.append(" ");
                int startPos = sb.length();
                sb.append(getString(R.string.diagnose_err));
                int endPos = sb.length();
                spannableMessage = new SpannableString(sb);
                spannableMessage.setSpan(new NetworkDiagnoseSpan(), startPos, endPos,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                sb.append(" ");
                boolean hasAuthError = ErrorMessages.isAuthenticationFailure(longErrorCode);
                int forgotPasswordStart = sb.length();
                // Stays 0 unless the forgot link is appended; the matching span is set only under
                // the same condition, so the 0 is never used as an end.
                int forgotPasswordEnd = 0;
                if (isSsoAuthId() && hasAuthError) {
                    sb.append(getString(R.string.signin_reset_password));
                    forgotPasswordEnd = sb.length();
                    sb.append(getString(R.string.or));
                }
                int startPos = sb.length();
                sb.append(getString(R.string.discover_send_prt));
                int endPos = sb.length();
                spannableMessage = new SpannableString(sb);
                if (isSsoAuthId() && hasAuthError) {
                    spannableMessage.setSpan(new ForgotPasswordSpan(getActivity()), forgotPasswordStart,
                            forgotPasswordEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                spannableMessage.setSpan(new ProblemReportSpan(), startPos, endPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableMessage;
    }

    private LifeCycleManager getLifecycleService() {
        return JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager();
    }

    /**
     * Has no zero case: both callers check for a nonzero code first. Requires errorHintController,
     * which is created in setupViews.
     */
    private void showErrorCode(long errorCode) {
        Spannable errorMessage = buildErrorMessage((int) errorCode);
        errorHintController.setErrorCode((int) errorCode);
        errorHintController.setErrorMessage(errorMessage);
        errorHintController.refresh(getActivity());
        failedHintPanel.setVisibility(View.VISIBLE);
        emailSpace.setVisibility(View.GONE);
        errorHintController.show();
    }

    /**
     * Runs from onCreateView, so these fields exist before onViewCreated and onStart use them.
     */
    private void bindViews(View contentView) {
        resetAccount = ViewUtils.requireViewByIdOrThrow(contentView, R.id.reset_account);
        ssoAccount = ViewUtils.requireViewByIdOrThrow(contentView, R.id.sso_account);
        failedHintPanel = ViewUtils.requireViewByIdOrThrow(contentView, R.id.signin_failed_hint_panel);
        avatarView = ViewUtils.requireViewByIdOrThrow(contentView, R.id.signin_self_avatar_iv);
        signInSwitcher = ViewUtils.requireViewByIdOrThrow(contentView, R.id.signin_view_Switcher);
        emailSpace = ViewUtils.requireViewByIdOrThrow(contentView, R.id.email_space);

        signInSwitcher.setOnClickListener(this);
    }

    /**
     * Creates errorHintController in onViewCreated, so showErrorCode works only after this step;
     * loadArguments runs right after it.
     */
    private void setupViews(View contentView) {
        // ERR hint
        errorHintController = new ErrorHintView(failedHintPanel);
        updateResetLink();

        JabberUtils.loadMyProfileAvatar(this, avatarView);
        JabberUtils.setDisplayName(ssoAccount);
        JabberUtils.hideBetaTag(contentView);
    }

    /**
     * Only this id turns on the forgot-password link in error messages.
     */
    private boolean isSsoAuthId() {
        return (authId == 1201L);
    }

    /**
     * Both confirmation paths set the flag before starting the reset, so any state callback after
     * that point is ignored.
     */
    private void onResetConfirmedDialog(DialogInterface dialog, int which) {
        resetRequested = true;
        SecureManagerActivity.resetAccount();
    }

    private void onResetConfirmedFallback(DialogInterface dialog, int whichButton) {
        resetRequested = true;
        SecureManagerActivity.resetAccount();
    }

    /**
     * isDoubleClick drops a repeated tap. With accessibility on, a standard AlertDialog is shown;
     * otherwise the icon dialog is used. Both confirmations mark the reset and start it.
     */
    private void showResetDialog(final View view) {
        // A repeated tap reported by isDoubleClick opens no second dialog.
        if (ViewUtils.isDoubleClick()) {
            return;
        }
        if (AccessibilityUtils.isAccessibilityEnabled(requireContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(R.string.reset_jabber_4_btn);
            builder.setMessage(R.string.reset_jabber_warning_info);
            builder.setPositiveButton(R.string.reset,
                    (dialog, which) -> SsoSignFragment.this.onResetConfirmedDialog(dialog, which));
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        } else {
            DialogUtils.showIconDialog(requireContext(), getString(R.string.reset_jabber_4_btn),
                    getString(R.string.reset_jabber_warning_info), R.string.reset,
                    (dialog, whichButton) -> onResetConfirmedFallback(dialog, whichButton));
        }
    }

    /**
     * The startup flag is stored under KEY_B_SSO.
     */
    public static SsoSignFragment newInstance(long authId, long lastFailure, boolean startup) {
        final SsoSignFragment fragment = new SsoSignFragment();
        fragment.putArguments(authId, lastFailure, startup);
        return fragment;
    }

    private void registerListener() {
        getLifecycleService().addStateListener(this);
    }

    private void putArguments(long authId, long lastFailure, boolean startup) {
        final Bundle args = new Bundle();
        args.putLong("KEY_I_AUTH_ID", authId);
        args.putLong("KEY_I_ERROR_CODE", lastFailure);
        args.putBoolean("KEY_B_SSO", startup);
        setArguments(args);
    }

    private void unregisterListener() {
        getLifecycleService().removeStateListener(this);
    }

    /**
     * Up navigation is hidden when a manual authenticator is selected or either provisioning check
     * is true, and shown otherwise.
     */
    private void updateActionBar() {
        ActionBar actionBar = getSupportActionBarOrNull();
        if (actionBar != null) {
            if (JcfServiceManager.getInstance().getLifeCycleManager().hasManualAuthenticatorSelected()
                    || ProvisionAccount.isProvisionAccountEnabled()
                    || ProvisionAccount.isProvisionFlagSet()) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * The link appears only with a manual authenticator selected, and taps open the reset
     * confirmation.
     */
    private void updateResetLink() {
        if (JcfServiceManager.getInstance().getLifeCycleManager().hasManualAuthenticatorSelected()) {
            resetAccount.setText(R.string.reset_jabber_4_btn);
            resetAccount.setVisibility(View.VISIBLE);
            resetAccount.setOnClickListener(this::showResetDialog);
            resetAccount.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            resetAccount.setVisibility(View.GONE);
        }
    }

    private void enableSignIn() {
        signInSwitcher.setEnabled(true);
    }

    /**
     * Enabled and loading are always set to opposite values.
     */
    private void setSignInEnabled(boolean isEnable) {
        signInSwitcher.setEnabled(isEnable);
        signInSwitcher.setLoading(!isEnable);
    }

    /**
     * Enables the button, then shows the argument's error code if it is nonzero. updateAuthState
     * calls this too, so with a new code of 0 the argument's old code is shown again, and a
     * nonzero new code replaces it.
     */
    private void loadArguments() {
        enableSignIn();

        final Bundle args = getArguments();
        long errorCode = args.getLong("KEY_I_ERROR_CODE", 0L);
        if (errorCode != 0L) {
            showErrorCode(errorCode);
        }
    }

    @Override
    public int getScrollOffset(ViewGroup contentView) {
        // Adds a fixed 15 to the offset computed to the sign-in button.
        return ViewUtils.computeScrollOffsetToView(contentView, signInSwitcher) + 15;
    }

    /**
     * Ignored after a reset is confirmed. Otherwise the UI first goes idle with the reset link
     * visible, then DISCOVERING or SIGNINGIN switch to loading and hide the link; SIGNEDOUT and
     * other states stay idle. The resetAccount checks skip the link when it has not been bound.
     */
    @Override
    public void onLifeCycleStateChanged(LifeCycleState newState) {
        if (!resetRequested) {
            setSignInEnabled(true);

            if (resetAccount != null) {
                resetAccount.setVisibility(View.VISIBLE);
            }

            if ((newState == LifeCycleState.DISCOVERING) || (newState == LifeCycleState.SIGNINGIN)) {
                setSignInEnabled(false);
                if (resetAccount != null) {
                    resetAccount.setVisibility(View.GONE);
                }
            } else {
                if (newState == LifeCycleState.SIGNEDOUT) {
                    signInSwitcher.setLoading(false);
                    if (resetAccount != null) {
                        resetAccount.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Logs authId and starts the lifecycle; loading is then driven by the state callbacks.
     */
    public void startLogin() {
        Logger.info(Logger.LoggerModule.JABBER, this, "handleLogin", "authID = %s", authId);
        getLifecycleService().start();
    }

    /**
     * The previous error hint is cleared before the new attempt starts.
     */
    public void onSignInClicked() {
        failedHintPanel.setVisibility(View.GONE);
        emailSpace.setVisibility(View.VISIBLE);
        startLogin();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.signin_view_Switcher:
            onSignInClicked();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // 1201 is the default when the argument is missing.
        authId = args.getLong("KEY_I_AUTH_ID", 1201L);
        Logger.info(Logger.LoggerModule.LIFECYCLE, getClass(), "onCreate", null);
        registerListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        updateActionBar();

        View contentView = inflater.inflate(R.layout.fragment_sso_sign, container, false);
        bindViews(contentView);
        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending manual selection is used only once: the flag is cleared before login starts,
        // so a later resume does not start it again.
        if (getLifecycleService().isManualSelecting()) {
            failedHintPanel.setVisibility(View.GONE);
            emailSpace.setVisibility(View.VISIBLE);
            getLifecycleService().setManualSelecting(false);
            startLogin();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restores the loading look and hides the reset link when discovery or sign-in is already
        // running as the fragment starts.
        if (getLifecycleService().isSigningIn() || getLifecycleService().isDiscovering()) {
            signInSwitcher.setLoading(true);

            if (resetAccount != null) {
                resetAccount.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupViews must come first because loadArguments may call showErrorCode, which needs
        // errorHintController.
        setupViews(view);
        loadArguments();
        getLifecycleService().saveCredentials();
    }

    /**
     * Replaces authId before loadArguments, so isSsoAuthId reflects the new id when the messages
     * are built.
     */
    public void updateAuthState(long authId, long errorCode) {
        this.authId = authId;
        loadArguments();
        if (errorCode != 0L) {
            showErrorCode(errorCode);
        }
    }
}
