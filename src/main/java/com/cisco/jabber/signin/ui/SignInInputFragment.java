/*
 * Collects an email address and password, hands them to the lifecycle service as an EventRecord,
 * and reflects lifecycle states and error codes back into the form. It is built through
 * newInstance, which stores an auth id and a starting error code as arguments. onCreate reads the
 * auth id and registers this fragment as a lifecycle state listener; onCreateView binds the views;
 * onViewCreated sets up helpers and watchers, then applies the argument error before any saved
 * one. The sign-in button is enabled only while both trimmed fields are non-empty, and turns into
 * a loading state while discovery or sign-in runs. The last shown error code is kept in errorCode
 * so it survives instance state saving.
 */
package com.cisco.jabber.signin.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.cisco.jabber.signin.ui.ErrorHintView;

import app.ui.links.ColoredLinkSpan;
import app.ui.links.NetworkDiagnoseSpan;
import app.ui.links.PasswordFieldHelper;
import app.ui.links.ProblemReportSpan;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.SecureManagerActivity;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.Credentials;
import com.cisco.jabber.jcf.systemservicemodule.LifeCycleState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.SettingsDelegate;
import com.cisco.jabber.service.lifecycle.ErrorMessages;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.signin.widgets.ProgressButton;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.JabberUtils;

import app.startup.BaseFragment;
import app.startup.DialogUtils;

import java.util.Locale;

import app.provision.ProvisionAccount;
import app.provision.EventRecord;

import app.compat.KeyboardUtils;
import app.compat.ViewUtils;
import app.compat.AccessibilityUtils;

import app.security.SecureBytes;

/**
 * This Fragment allows user to input the email address and password.
 */
public class SignInInputFragment extends BaseFragment implements LifeCycleManager
    .LifeCycleStateListener, SignInActivity.ScrollOffsetProvider, View.OnClickListener {

  /**
   * Read from the arguments in onCreate, defaulting to 1201 when absent, and replaced by
   * updateAuthState. It picks the login type label, decides whether the reset-password link
   * appears, and is copied into every EventRecord.
   */
  private long authId;

  // set once the reset dialog has been confirmed; further lifecycle updates are ignored
  private boolean dialogShown;

  /**
   * Carries only the delayed focus request from onResume; onPause removes all of its callbacks so
   * no keyboard is shown after the fragment pauses.
   */
  private final Handler handler = new Handler();

  /**
   * The view fields are assigned in bindViews, so nothing may touch them before onCreateView has
   * run.
   */
  EditText emailAddrEdit;
  EditText passwordEdit;
  ProgressButton signInButton;
  TextView signInTypeText;
  TextView resetAccountText;
  TextView resetPasswordText;
  /**
   * Created in setupViews; reads and writes the password field as SecureBytes, and
   * setPassword(null) clears the field.
   */
  private PasswordFieldHelper passwordManager;
  ViewGroup failedHintPanel;
  private ErrorHintView errorHintView;
  /**
   * Zero means no error is shown. It is written to the saved state and restored only when
   * non-zero.
   */
  private long errorCode = 0;
  View emailSpace;

  private SettingsDelegate configDelegate;

  /**
   * Assigned from isSavePasswordAllowed in onCreate and passed unchanged into each EventRecord.
   */
  private boolean webexSupported = true;

  /**
   * The link is shown only when isWebexAuth() holds. A click opens a browser page through an
   * ACTION_VIEW intent, and any exception from building or starting that intent, such as no app
   * able to handle it, becomes an error dialog.
   */
  private void setupResetPasswordLink() {

    if (isWebexAuth()) {
      resetPasswordText.setVisibility(View.VISIBLE);
      resetPasswordText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          try {
            Locale locale = Locale.getDefault();
            // Language and country are joined with an underscore, e.g. the en-US locale gives
            // "en_US"; a locale without a country gives a trailing underscore such as "fr_".
            String url = String.format("https://www.webex.com/go/connect_forgot_pw?LangID=%s",
                locale.getLanguage() + "_" + locale.getCountry());
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            getActivity().startActivity(intent);
          } catch (Exception e) {
            DialogUtils.showMessage(getActivity(), getActivity().getString(R
                .string.signin_reset_password_fail), getActivity().getString(R
                .string.signin_reset_password_no_browser));
          }
        }
      });
      resetAccountText.setMovementMethod(LinkMovementMethod.getInstance());
    } else {
      resetPasswordText.setVisibility(View.GONE);
    }
  }

  /**
   * Shown only when a saved account exists; the click goes through onResetClicked and its
   * confirmation dialog.
   */
  private void setupResetAccountLink() {
    resetAccountText.setVisibility(View.VISIBLE);
    resetAccountText.setText(R.string.reset_jabber_4_btn);
    resetAccountText.setOnClickListener(this::onResetClicked);
    resetAccountText.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * With credentials that have a username, fills the email field, loads the stored password bytes
   * for the last auth id and locks the email field when an account is saved. Otherwise it clears
   * both fields and falls back to the last username, if any.
   */
  private void restoreCredentials() {
    Credentials credentials = JcfServiceManager.getInstance().getSystemServiceManager()
        .getLifeCycleManager().getCredentials();

    if (hasValidCredentials(credentials)) {

      // set email and password if there are available
      emailAddrEdit.setText(credentials.getUsername());

      // The last auth id is kept as a long in settings and narrowed to int for the secure password
      // lookup.
      int authId = (int) configDelegate.getLastAuthId();

      byte[] password = SFHelper.getSecurePasswordFromCredentials(authId);
      // A null or empty result leaves the password field as it already was.
      if (password != null && password.length > 0) {
        SecureBytes secureBytes = new SecureBytes(password);
        passwordManager.setPassword(secureBytes);
      }

      boolean isEmailEditable = isEmailEditable();
      emailAddrEdit.setEnabled(isEmailEditable);
    } else {
      emailAddrEdit.setText("");
      passwordManager.setPassword(null);
      String username = JcfServiceManager.getInstance().getSystemServiceManager().getLastUsername();
      if (!TextUtils.isEmpty(username)) {
        emailAddrEdit.setText(username);
      }
    }
  }

  /**
   * Hides the password field and fades in the label and links. A LayoutTransition on the parent
   * animates the siblings that move when the password field turns visible, and a separate inflated
   * animator animates the field itself.
   */
  private void playEntranceAnimation(View parent) {

    passwordEdit.setVisibility(View.GONE);
    passwordEdit.setAlpha(0);
    signInTypeText.setAlpha(0);


    LayoutTransition transition = new LayoutTransition();
    transition.setStagger(LayoutTransition.APPEARING, 0);

    ((ViewGroup) parent).setLayoutTransition(transition);
    // A tension of 3 overshoots further than the default tension of 2 before settling.
    OvershootInterpolator overshootInterpolator = new OvershootInterpolator(3);
    transition.setAnimator(LayoutTransition.CHANGE_APPEARING, android.animation.AnimatorInflater
        .loadAnimator(getActivity(), R.animator.change_apprearing));
    transition.setInterpolator(LayoutTransition.CHANGE_APPEARING, overshootInterpolator);
    // Turning off the transition's own appear animation leaves the password field to the explicit
    // animator below, which starts 100 ms later.
    transition.setAnimator(LayoutTransition.APPEARING, null);

    Animator apprearing = android.animation.AnimatorInflater.loadAnimator(getActivity(), R.animator
        .apprearing);
    if (apprearing != null) {
      apprearing.setInterpolator(overshootInterpolator);
      apprearing.setStartDelay(100);
      apprearing.setTarget(passwordEdit);
      apprearing.start();
    }

    ObjectAnimator loginTypeAnim = ObjectAnimator.ofFloat(signInTypeText, "alpha", 1);
    loginTypeAnim.setStartDelay(200);
    loginTypeAnim.setDuration(200);
    loginTypeAnim.start();

    // Only links that setupViews left visible fade in over 200 ms after a 200 ms delay; GONE links
    // are skipped.
    if (resetPasswordText.getVisibility() == View.VISIBLE) {
      resetPasswordText.setAlpha(0);
      ObjectAnimator forgetPasswordAnim = ObjectAnimator.ofFloat(resetPasswordText, "alpha", 1);
      forgetPasswordAnim.setStartDelay(200);
      forgetPasswordAnim.setDuration(200);
      forgetPasswordAnim.start();
    }

    if (resetAccountText.getVisibility() == View.VISIBLE) {
      resetAccountText.setAlpha(0);
      ObjectAnimator resetAccountAnim = ObjectAnimator.ofFloat(resetAccountText, "alpha", 1);
      resetAccountAnim.setStartDelay(200);
      resetAccountAnim.setDuration(200);
      resetAccountAnim.start();
    }
    // The field turns VISIBLE only after the transition is installed, so the GONE to VISIBLE
    // change is what triggers the sibling movement animation.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        passwordEdit.setVisibility(View.VISIBLE);
      }
    }, 10);
  }

  //WEBEX -> CUP
  private void updateLoginTypeLabel() {
    signInTypeText.setVisibility(View.VISIBLE);

    // Only auth id 1201 gets the first label; every other id gets the second.
    if (1201L == authId) {
      signInTypeText.setText(R.string.login_type_webex);
    } else {
      signInTypeText.setText(R.string.login_type_cup);
    }
  }

  private void unregisterLifecycleListener() {
    getLifecycleService().removeStateListener(this);
  }

  /**
   * Up navigation is hidden when an account is saved or either provisioning check is true, and
   * shown otherwise. Nothing happens without an action bar.
   */
  private void updateActionBar() {
    ActionBar actionBar = getSupportActionBarOrNull();
    if (actionBar == null) {
      return;
    }

    if (JcfServiceManager.getInstance().getSystemServiceManager().hasSavedAccount()
        || ProvisionAccount.isProvisionFlagSet() || ProvisionAccount.isProvisionAccountEnabled()) {
      actionBar.setDisplayHomeAsUpEnabled(false);
    } else {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  /**
   * Runs after applyAuthState in onViewCreated, so a saved non-zero code replaces the argument
   * error text. getLong returns 0 for a missing key, so an absent key and no error are treated
   * alike. Unlike showError, it does not call show() or bindActivity and does not clear the
   * password.
   */
  private void restoreErrorState(@Nullable Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      if (savedInstanceState.getLong("KEY_ERROR_MESSAGE") != 0) {
        errorCode = savedInstanceState.getLong("KEY_ERROR_MESSAGE");
        errorHintView.setErrorCode((int) errorCode);
        errorHintView.setMessage(buildErrorMessage((int) errorCode));
        failedHintPanel.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * The loading state is the inverse of enabled. Enabling ignores isFormValid and isEmailEditable,
   * so callers must reapply those afterwards.
   */
  private void setInputEnabled(boolean enabled) {
    signInButton.setEnabled(enabled);
    signInButton.setLoading(!enabled);
    passwordEdit.setEnabled(enabled);
    emailAddrEdit.setEnabled(enabled);
  }

  /**
   * The button is updated after restoreCredentials because that call can fill both fields. The
   * error is shown last, so an authentication failure clears a password that was just restored.
   */
  private void applyAuthState(long errorCode) {
    updateLoginTypeLabel();
    restoreCredentials();
    updateSignInButton();
    if (errorCode != 0) {
      showError(errorCode);
    }
  }

  /**
   * Opens the keyboard on the email field when it is empty, otherwise on an empty password field;
   * when both are filled, no keyboard is opened.
   */
  private void focusEmptyField() {
    if (TextUtils.isEmpty(getEmail())) {
      KeyboardUtils.showKeyboard(getActivity(), emailAddrEdit);
    } else if (TextUtils.isEmpty(passwordEdit.getText())) {
      KeyboardUtils.showKeyboard(getActivity(), passwordEdit);
    }
  }

  /**
   * The four listed codes get plain text. Any other code gets a space plus link text, and only the
   * appended text carries the span. Example: for "Failed." (7 chars) the space makes the length 8,
   * so the link runs from 8 to the end. Recoverable errors link to network diagnosis; others link
   * to a problem report.
   */
  private Spannable buildErrorMessage(int errCode) {
    Spannable errorMsg;
    String errorMessage = ErrorMessages.getErrorMessage(errCode);
    StringBuilder errorMsgBuilder = new StringBuilder(errorMessage);
    ColoredLinkSpan linkSpan;
    // these errors are shown without a diagnose / problem report link
    if (errCode == 609 ||
        errCode == 1100 ||
        errCode == 801 ||
        errCode == 1011) {
      errorMsg = new SpannableString(errorMsgBuilder);
    } else {
      errorMsgBuilder.append(" ");
      // start is taken after the space is appended, so the space stays outside the link.
      int start = errorMsgBuilder.length();
      if (ErrorMessages.isRecoverableError(errCode)) {
        errorMsgBuilder.append(getString(R.string.diagnose_err));
        linkSpan = new NetworkDiagnoseSpan();
      } else {
        errorMsgBuilder.append(getString(R.string.discover_send_prt));
        linkSpan = new ProblemReportSpan();
      }

      // set link on the following part of error message
      errorMsg = new SpannableString(errorMsgBuilder);
      // INCLUSIVE_EXCLUSIVE means text inserted at the link's start joins the span, while text
      // added at its end does not.
      errorMsg.setSpan(linkSpan, start, errorMsgBuilder.length(), Spannable
          .SPAN_INCLUSIVE_EXCLUSIVE);
    }

    return errorMsg;
  }

  private LifeCycleManager getLifecycleService() {
    return JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager();
  }

  /**
   * Trimmed before the check, so a password of only spaces still keeps the button disabled.
   */
  private boolean isPasswordFilled() {
    return !TextUtils.isEmpty(passwordEdit.getText().toString().trim());
  }

  private boolean isEmailFilled() {
    return !TextUtils.isEmpty(emailAddrEdit.getText().toString().trim());
  }

  /**
   * Credentials count only when they are non-null and have a non-empty username; the result is
   * logged.
   */
  private boolean hasValidCredentials(Credentials credentials) {
    boolean result = credentials != null && !TextUtils.isEmpty(credentials.getUsername());
    Logger.debug(Logger.LoggerModule.LIFECYCLE, getClass(), "hasValidCredentials", "result = %s",
        result);
    return result;
  }

  /**
   * Both watchers re-check the button after each edit. The editor action signs in only for DONE or
   * IME_NULL (hardware Enter) and only when the form is valid. It returns false so the default
   * handling still runs.
   */
  private void addTextWatchers() {

    // watch the changes of email edit box
    emailAddrEdit.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        updateSignInButton();
      }
    });

    // watch the changes of password edit box
    passwordEdit.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        updateSignInButton();
      }
    });

    // click on the confirm button of keyboard
    passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
          if (isFormValid()) {
            attemptLogin();
          }
        }
        return false;
      }
    });
  }

  /**
   * The button's clicks go to onClick, which matches them by the button's id.
   */
  private void bindViews(View rootView) {
    emailAddrEdit = ViewUtils.requireViewByIdOrThrow(rootView, R.id.email_addr_edit);
    passwordEdit = ViewUtils.requireViewByIdOrThrow(rootView, R.id.email_password_edit);
    signInButton = ViewUtils.requireViewByIdOrThrow(rootView, R.id.signin_view_Switcher);
    resetAccountText = ViewUtils.requireViewByIdOrThrow(rootView, R.id.reset_account);
    resetPasswordText = ViewUtils.requireViewByIdOrThrow(rootView, R.id.reset_password);
    signInTypeText = ViewUtils.requireViewByIdOrThrow(rootView, R.id.signin_type);
    failedHintPanel = ViewUtils.requireViewByIdOrThrow(rootView, R.id.signin_failed_hint_panel);
    emailSpace = ViewUtils.requireViewByIdOrThrow(rootView, R.id.email_space);
    signInButton.setOnClickListener(this);
  }

  /**
   * Must run after bindViews. With a saved account the reset-account link replaces the
   * reset-password link; otherwise the reset-password link further depends on isWebexAuth, so
   * authId must already be set in onCreate. The entrance animation plays only on a fresh creation
   * without a saved account.
   */
  private void setupViews(View rootView, Bundle savedInstanceState) {
    passwordManager = new PasswordFieldHelper(passwordEdit);
    passwordEdit.setEnabled(true);

    errorHintView = new ErrorHintView(failedHintPanel);

    if (JcfServiceManager.getInstance().getSystemServiceManager().hasSavedAccount()) {
      setupResetAccountLink();
      resetPasswordText.setVisibility(View.GONE);
    } else {
      resetAccountText.setVisibility(View.GONE);
      setupResetPasswordLink();
    }

    boolean shouldPlayAnimation = !JcfServiceManager.getInstance().getSystemServiceManager()
        .hasSavedAccount() && savedInstanceState == null;
    if (shouldPlayAnimation) {
      playEntranceAnimation(rootView);
    }

    JabberUtils.hideBetaTag(rootView);
  }

  /**
   * The email field stays editable only while no account is saved.
   */
  private boolean isEmailEditable() {
    return !JcfServiceManager.getInstance().getSystemServiceManager().hasSavedAccount();
  }

  /**
   * dialogShown is set before the reset, so onLifeCycleStateChanged returns early for every state
   * change that follows.
   */
  private void onConfirmReset(DialogInterface dialog, int which) {
    dialogShown = true;
    SecureManagerActivity.resetAccount();
  }

  private void onConfirmResetWithoutBrowser(DialogInterface dialog, int which) {
    dialogShown = true;
    SecureManagerActivity.resetAccount();
  }

  /**
   * A double click is ignored. The dialog type depends on the accessibility state, and both
   * dialogs end in resetAccount. The builder dialog's cancel button has a null listener, so it
   * only dismisses.
   */
  private void onResetClicked(View v) {
    if (ViewUtils.isDoubleClick()) return;
    if (!AccessibilityUtils.isAccessibilityEnabled(requireContext())) {
      DialogUtils.showDismissableMessage(requireContext(), getString(R.string.reset_jabber_4_btn),
          getString(R.string
              .reset_jabber_warning_info), R.string.reset, (dialog, which) -> onConfirmResetWithoutBrowser
              (dialog,
                  which));
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
      builder.setTitle(R.string.reset_jabber_4_btn);
      builder.setMessage(R.string.reset_jabber_warning_info);
      builder.setPositiveButton(R.string.reset, (dialog, which) -> onConfirmReset(dialog, which));
      builder.setNegativeButton(R.string.cancel, null);
      builder.show();
    }
  }

  /**
   * Use this factory: onCreate and onViewCreated read the auth id and error code from the
   * arguments bundle that it stores.
   */
  public static SignInInputFragment newInstance(long authId, long errorCode) {
    SignInInputFragment fragment = new SignInInputFragment();
    fragment.setAuthArguments(authId, errorCode);
    return fragment;
  }

  private void registerLifecycleListener() {
    getLifecycleService().addStateListener(this);
  }

  /**
   * These keys must match the ones read in onCreate and onViewCreated.
   */
  protected void setAuthArguments(long authId, long errorCode) {
    Bundle arguments = new Bundle();
    arguments.putLong("KEY_I_AUTH_ID", authId);
    arguments.putLong("KEY_I_ERROR_CODE", errorCode);
    setArguments(arguments);
  }

  /**
   * Changes the auth id of a fragment already on screen and reapplies label, credentials, button
   * and error. The arguments bundle is not updated, so a recreated fragment starts from the first
   * values.
   */
  public void updateAuthState(long authId, long errorCode) {
    this.authId = authId;
    applyAuthState(errorCode);
  }

  public void updateSignInButton() {
    signInButton.setEnabled(isFormValid());
  }

  /**
   * The offset that brings the sign-in button into view inside parent.
   */
  @Override
  public int getScrollOffset(ViewGroup parent) {
    return ViewUtils.computeScrollOffsetToView(parent, signInButton);
  }

  /**
   * First restores the defaults: fields enabled, email following isEmailEditable, button following
   * isFormValid. Then DISCOVERING and SIGNINGIN disable everything, show loading, and hide the
   * reset-account link and the error panel. Example: SIGNINGIN leaves the button disabled and
   * loading; SIGNEDOUT ends with the fields enabled and loading off.
   */
  @Override
  public void onLifeCycleStateChanged(LifeCycleState lifeCycleState) {

    if (dialogShown) {
      return;
    }

    // Inputs are enabled by default, with the email field following isEmailEditable() and the
    // button following the form. Only DISCOVERING and SIGNINGIN disable them.
    setInputEnabled(true);
    emailAddrEdit.setEnabled(isEmailEditable());
    updateSignInButton();

    if (lifeCycleState == LifeCycleState.DISCOVERING ||
        lifeCycleState == LifeCycleState.SIGNINGIN) {
      setInputEnabled(false);

      if (resetAccountText != null) {
        resetAccountText.setVisibility(View.GONE);
      }

      failedHintPanel.setVisibility(View.GONE);
    } else if (lifeCycleState == LifeCycleState.SIGNEDOUT) {
      signInButton.setLoading(false);
      passwordEdit.setEnabled(true);
    }
  }

  /**
   * Trimmed, so leading or trailing spaces never reach the EventRecord.
   */
  public String getEmail() {
    return emailAddrEdit.getText().toString().trim();
  }

  public SecureBytes getPassword() {
    return passwordManager.getPassword();
  }

  /**
   * Builds the record from the trimmed email, the password bytes, authId and webexSupported.
   * Status 1 is set when a manual authenticator is selected. The UI is not changed here; progress
   * comes back through onLifeCycleStateChanged.
   */
  public void submitLogin() {
    Logger.info(Logger.LoggerModule.JABBER, this, "handleLogin", "authID: " +
        authId);
    EventRecord record;
    record = EventRecord.create(getEmail(), getPassword(), authId, webexSupported);

    if (getLifecycleService().hasManualAuthenticatorSelected()) {
      record.setStatus(1);

    }
    getLifecycleService().sendCredentialsMessage(record);
  }

  /**
   * Shows the panel with the built message and hides the email spacer. Authentication failures
   * also clear the password field.
   */
  public void showError(long errorCode) {
    Spannable errorMsg = buildErrorMessage((int) errorCode);

    // update hint view
    errorHintView.setErrorCode((int) errorCode);

    errorHintView.setMessage(errorMsg);
    errorHintView.bindActivity(getActivity());
    failedHintPanel.setVisibility(View.VISIBLE);
    emailSpace.setVisibility(View.GONE);
    errorHintView.show();

    // clear password
    if (ErrorMessages.isAuthenticationFailure(errorCode)) {
      passwordManager.setPassword(null);
    }

    // Remembered so onSaveInstanceState can persist it.
    this.errorCode = errorCode;
  }

  /**
   * The previous error is hidden before each attempt. Offline, an offline hint with error code 0
   * is shown instead, the type label and spacer are hidden, and the errorCode field is left
   * untouched.
   */
  public void attemptLogin() {
    failedHintPanel.setVisibility(View.GONE);
    emailSpace.setVisibility(View.VISIBLE);
    if (JabberUtils.isNetworkConnected()) {
      submitLogin();
    } else {
      // no network: show the offline hint instead of signing in
      errorHintView.setMessage(getString(R.string.no_network_conn_text96));
      errorHintView.setErrorCode(0);
      failedHintPanel.setVisibility(View.VISIBLE);
      signInTypeText.setVisibility(View.GONE);
      emailSpace.setVisibility(View.GONE);
    }
  }

  /**
   * attemptLogin does not check isFormValid itself; it relies on the button being disabled while
   * the form is incomplete.
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.signin_view_Switcher: {
        attemptLogin();
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * The listener registered here is removed in onDestroy.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A missing key falls back to 1201.
    authId = getArguments().getLong("KEY_I_AUTH_ID", 1201L);

    configDelegate = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();

    webexSupported = JcfServiceManager.getInstance().getSystemServiceManager().isSavePasswordAllowed();

    Logger.info(Logger.LoggerModule.LIFECYCLE, getClass(), "onCreate", null);

    registerLifecycleListener();
  }

  /**
   * The action bar is set up before the view is inflated and bound.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
  Bundle savedInstanceState) {

    updateActionBar();
    View rootView = inflater.inflate(R.layout.fragment_sign_input, container, false);

    bindViews(rootView);
    return rootView;
  }

  @Override
  public void onDestroy() {
    unregisterLifecycleListener();
    super.onDestroy();
  }

  /**
   * Cancels the pending focus request and removes focus from the email field.
   */
  @Override
  public void onPause() {
    super.onPause();

    handler.removeCallbacksAndMessages(null);
    emailAddrEdit.clearFocus();
  }

  /**
   * Waits 500 ms before focusing the first empty field.
   */
  @Override
  public void onResume() {
    super.onResume();

    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        focusEmptyField();
      }
    }, 500);
  }

  /**
   * errorHintView exists only after setupViews, so the code is saved only once the view has been
   * set up.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (errorHintView != null) {
      outState.putLong("KEY_ERROR_MESSAGE", errorCode);
    }
  }

  /**
   * Matches the busy branch of onLifeCycleStateChanged, so a sign-in or discovery already under
   * way when the fragment starts shows at once instead of waiting for the next state callback.
   */
  @Override
  public void onStart() {
    super.onStart();
    JcfServiceManager jcfs = JcfServiceManager.getInstance();
    LifeCycleManager lifecycleManager = jcfs.getSystemServiceManager().getLifeCycleManager();

    if (lifecycleManager.isSigningIn() || lifecycleManager.isDiscovering()) {
      setInputEnabled(false);

      if (resetAccountText != null) {
        resetAccountText.setVisibility(View.GONE);
      }
      failedHintPanel.setVisibility(View.GONE);
    }
  }

  /**
   * Watchers are added before applyAuthState, so the text restored there also refreshes the button
   * through them.
   */
  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setupViews(view, savedInstanceState);
    addTextWatchers();


    // A missing key gives 0, which shows no error.
    long errorCode = getArguments().getLong("KEY_I_ERROR_CODE",
        0);

    applyAuthState(errorCode);
    restoreErrorState(savedInstanceState);
  }

  /**
   * True only when both trimmed fields are non-empty.
   */
  public boolean isFormValid() {
    return isEmailFilled() && isPasswordFilled();
  }

  /**
   * True only for auth id 1201; it gates the reset-password link.
   */
  public boolean isWebexAuth() {
    return 1201L == authId;
  }
}
