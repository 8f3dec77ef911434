/*
 * Runs the sign-in screen by reacting to LifeCycleManager callbacks. Requests for an email,
 * credentials or local authentication swap a fragment into the contextFragment container or launch
 * the biometric prompt. On a fresh launch with a saved account it shows a splash and starts the
 * lifecycle itself. A launch carrying an error code opens the matching input fragment directly.
 * Once the primary service is signed in, SignInDialogHelper shows a loading-contacts dialog, or
 * the activity restarts into the home screen. Listeners added in onMAMCreate and onStart are
 * removed in onMAMDestroy and onStop.
 */
package com.cisco.jabber.signin.ui;

import app.lifecycle.DialogController;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseActivity;
import com.cisco.jabber.app.Navigator;
import com.cisco.jabber.app.biometric.BiometricDelegate;
import com.cisco.jabber.jcf.systemservicemodule.Credentials;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.BuddyListContactDelegate;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.signin.sso.JabberSSOBrowser;
import com.cisco.jabber.utils.IntentUtils;
import com.cisco.jabber.utils.Logger;

import app.compat.AudioRouteState;
import app.compat.ViewUtils;
import app.provision.ProvisionAccount;
import app.startup.DialogUtils;
import app.contacts.ui.LoadingContactDialog;
import telemetry.TelemetryReporter;

import com.cisco.jabber.signin.ui.DialogCallback;

public class SignInActivity extends BaseActivity implements LifeCycleManager.PrimaryServiceListener,
        LifeCycleManager.SignInListener {
    /**
     * Fragments in the container that implement this are asked for an offset after each container
     * layout change, and the scroll view is moved by that amount.
     */
    interface ScrollOffsetProvider {
        /** find the scroll offset of the view, positive => should scroll down; negative => should scroll up */
        int getScrollOffset(ViewGroup contentScrollView);
    }

    /**
     * Connects the activity to buddy-list events and the loading-contacts dialog. attach must be
     * called before createDialog or onCancel, since both use the activity field.
     */
    private static class SignInDialogHelper implements DialogCallback {
        private SignInActivity activity;

        /**
         * Returns true only when signed in, not in phone-only mode and the contact list is not yet
         * loaded. Not signed in or phone-only both give false, which makes showSignInDialog
         * restart sign-in instead.
         */
        static boolean shouldShowSignInDialog() {
            LifeCycleManager currentAuthDelegate = JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager();

            if (currentAuthDelegate.isSignedIn()) {
                if (JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isPhoneOnlyMode()) {
                    return false;
                } else {
                    return !getBuddyListDelegate().isContactListLoaded();
                }
            } else {
                return false;
            }
        }

        static BuddyListContactDelegate getBuddyListDelegate() {
            return JcfServiceManager.getInstance().getContactManager().getBuddyListDelegate();
        }

        public void attach(SignInActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReady() {
        }

        @Override
        public void onCancel() {
            // A finishing activity is left alone, so the restart and its new home activity are not
            // triggered twice.
            if (!activity.isFinishing()) {
                activity.restartSignIn();
            }
        }

        @Override
        public void onDismiss() {
        }

        void registerBuddyListener() {
            getBuddyListDelegate().addBuddyListListener(this);
        }

        void unregisterBuddyListener() {
            getBuddyListDelegate().removeBuddyListListener(this);
        }

        public void unregisterLater() {
            // Posting defers the removal to a later turn of this thread's looper, after the
            // current callback has returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    getBuddyListDelegate().removeBuddyListListener(SignInDialogHelper.this);
                }
            });
        }

        Dialog createDialog() {
            // Loading is stopped and the buddy listener registered before the dialog is shown. If
            // the activity is finishing, null is returned and activeDialog stays null, so a later
            // call can try again.
            activity.stopLoading();
            registerBuddyListener();
            LoadingContactDialog dialog = LoadingContactDialog.getInstance();
            if (!activity.isFinishing()) {
                return dialog.showLoadingContactDialog(activity);
            }
            return null;
        }
    }

    /**
     * Obtained at the start of onMAMCreate; every other method assumes it is set.
     */
    private LifeCycleManager lifecycleDelegate;
    private ScrollView scrollView;
    private FrameLayout contextContainer;
    private View logoBottom;

    /**
     * Created lazily by getLayoutChangeListener. A null value also means the listener has not yet
     * been added to the container.
     */
    private View.OnLayoutChangeListener layoutChangeListener;
    private SignInDialogHelper dialogHelper;
    /**
     * Non-null once a loading dialog has been created; showSignInDialog uses it to avoid showing a
     * second one.
     */
    private Dialog activeDialog;

    /**
     * The launcher is registered during field initialization, as AndroidX requires
     * registerForActivityResult to be called before the activity is started.
     */
    private final ActivityResultLauncher<Intent> biometricLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onBiometricResult);

    private void showInconsistentJabberDialog() {
        // Nothing is shown unless inconsistent builds are blocked; when one is shown, it cannot be
        // cancelled, so the user must pick a button.
        if (JcfServiceManager.getInstance().getSystemServiceManager().isInconsistentJabberBlocked()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_block_inconsistent_jabber);
            builder.setMessage(R.string.message_block_inconsistent_jabber);
            builder.setPositiveButton(R.string.go_to_store, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String pkgName;
                    if (JcfServiceManager.getInstance().getSystemServiceManager().isIntuneVariant()) {
                        pkgName = "com.cisco.im.intune";
                    } else if (JcfServiceManager.getInstance().getSystemServiceManager().isBlackBerryVariant()) {
                        pkgName = "com.cisco.im.bb";
                    } else {
                        // Variants other than Intune and BlackBerry have no store package, so the
                        // button closes the dialog without opening the store.
                        return;
                    }
                    IntentUtils.openPlayStore(SignInActivity.this, pkgName);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitApp();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * On the credential, SSO or Teams activation fragments, back offers a reset to a different
     * user instead of exiting. This requires that switching user is allowed, no provisioned
     * account exists and provisioning is not running. Every other case exits the app, including an
     * empty container.
     */
    private void handleBackNavigation() {
        // The fragment's tag decides the branch; a null fragment falls through to exitApp.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.contextFragment);

        if (!JcfServiceManager.getInstance().getSystemServiceManager().isSwitchUserDisabled()
                && !ProvisionAccount.isProvisionAccountEnabled()) {
            if (fragment != null && (TextUtils.equals(fragment.getTag(), "TAG_INPUT_CREDENTIAL")
                    || TextUtils.equals(fragment.getTag(), "TAG_SSO_INPUT_CREDENTIAL")
                    || TextUtils.equals(fragment.getTag(), "TAG_TEAMS_ACCOUNT_NEED_ACTIVATION"))
                    && !ProvisionAccount.isProvisionFlagSet()) {
                String title = getString(R.string.signin_different_user_info);
                String message = getString(R.string.signin_different_user_msg);
                DialogUtils.showIconDialog(SignInActivity.this, title, message, R.string.button_continue,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                JcfServiceManager.getInstance().getSystemServiceManager().resetAccount(false);
                            }
                        });
                return;
            }
        }
        exitApp();
    }

    private View.OnLayoutChangeListener getLayoutChangeListener() {
        // The same instance is returned on every call, so the add in the sign-in callbacks and the
        // remove in onMAMDestroy refer to one listener.
        if (null == layoutChangeListener) {
            layoutChangeListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                           int oldRight, int oldBottom) {
                    FragmentManager manager = getSupportFragmentManager();
                    final Fragment fragment = manager.findFragmentById(R.id.contextFragment);
                    if (fragment != null && fragment.getView() != null && fragment instanceof ScrollOffsetProvider) {
                        // The scroll is posted so it runs after the current layout pass. getView
                        // is checked again because the fragment may have lost its view by then.
                        contextContainer.post(new Runnable() {
                            public void run() {
                                if (fragment.getView() != null) {
                                    if (null != scrollView) {
                                        int offset = ((ScrollOffsetProvider) fragment).getScrollOffset(scrollView);
                                        // A positive offset scrolls down and a negative one
                                        // scrolls up; for example, 120 moves the content 120
                                        // pixels down and -40 moves it 40 up. Zero does nothing.
                                        if (0 != offset) {
                                            scrollView.scrollBy(0, offset);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            };
        }
        return layoutChangeListener;
    }

    private void onBiometricResult(ActivityResult result) {
        Intent data = result.getData();
        // On success, local authentication is recorded as passed and the lifecycle starts.
        if (result.getResultCode() == Activity.RESULT_OK) {
            lifecycleDelegate.setLocalAuthenticationResult(true);
            lifecycleDelegate.start();
        } else {
            if (null != data) {
                boolean isKeyFailure = data.getBooleanExtra("AUTH_KEY_FAILURE", false);
                Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "registerForActivityResult",
                        "is key failure:" + isKeyFailure);
                if (isKeyFailure) {
                    // A key failure reported by the biometric activity turns biometrics off before
                    // falling back to continueSignIn.
                    BiometricDelegate.getInstance().setBiometricEnabled(false);
                }
            }
            continueSignIn();
        }
    }

    /**
     * Dismissing the unavailable-biometrics dialog takes the same fallback as a failed prompt.
     */
    private void onBiometricDismissed(DialogInterface dialog, int which) {
        dialog.dismiss();
        continueSignIn();
    }

    private void continueSignIn() {
        // Marks local authentication as failed, then restarts the lifecycle for the last account.
        lifecycleDelegate.setLocalAuthenticationResult(false);
        long accountId = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getLastAuthId();
        Credentials credentials = JcfServiceManager.getInstance().getSystemServiceManager().getCredentialsStore()
                .getCredentials(accountId);
        if (credentials != null && credentials.getIsSSOEnabled()) {
            // For an SSO account, browser session data is cleared first and the lifecycle starts
            // only in the completion callback. The callback ignores the boolean it receives.
            JabberSSOBrowser.clearSessionData(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    lifecycleDelegate.start();
                }
            });
        } else {
            lifecycleDelegate.start();
        }
    }

    /**
     * Counterpart of showSplash: it sets the white background and shows the bottom logo only while
     * no audio route is active.
     */
    private void showContent() {
        Window window = getWindow();
        if (null != window) {
            window.setBackgroundDrawableResource(R.drawable.color_white);
        }

        if (null != logoBottom) {
            ViewUtils.setVisibleOrGone(logoBottom, !AudioRouteState.isActive());
        }
    }

    private void showCredentialFragment(long authId, long errorCode) {
        SignInInputFragment signInFragment = createCredentialFragment(authId, errorCode);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The tag is how onNeedCredentials and handleBackNavigation find this fragment later.
        // commitAllowingStateLoss lets callbacks commit even after state was saved, at the cost of
        // losing the change if the activity is restored.
        fragmentTransaction.replace(R.id.contextFragment, signInFragment, "TAG_INPUT_CREDENTIAL");
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void showEmailFragment(boolean showJabberLogo, long previousError) {
        View logoView = findViewById(R.id.ciscoJabberLogo);
        if (null != logoView) {
            logoView.setVisibility(View.VISIBLE);
        }

        // Tagged "TAG_INPUT_EMAIL" so onNeedUserEmail can reuse the fragment instead of replacing
        // it.
        InputEmailFragment inputEmailFragment = createEmailFragment(showJabberLogo, previousError);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contextFragment, inputEmailFragment, "TAG_INPUT_EMAIL")
                .commitAllowingStateLoss();
    }

    private void showSsoCredentialFragment(long authId, long errorCode) {
        SsoSignFragment ssoSignFragment = createSsoFragment(authId, errorCode);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.contextFragment, ssoSignFragment, "TAG_SSO_INPUT_CREDENTIAL");
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void showTeamsActivationFragment(String activationUrl) {
        // Replaces whatever fragment is shown; its tag is one of those that let back offer a user
        // reset.
        TeamsAccountActivationFragment activationFragment = TeamsAccountActivationFragment.newInstance(activationUrl);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.contextFragment, activationFragment, "TAG_TEAMS_ACCOUNT_NEED_ACTIVATION");
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Used before the lifecycle starts, so the splash background stays up until a callback calls
     * showContent.
     */
    private void showSplash() {
        Window window = getWindow();
        if (null != window) {
            window.setBackgroundDrawableResource(R.drawable.background_splash);
        }

        if (null != logoBottom) {
            logoBottom.setVisibility(View.INVISIBLE);
        }
    }

    private void showSignInDialog() {
        if (SignInDialogHelper.shouldShowSignInDialog()) {
            // The helper is created and attached once and then reused; the dialog is created only
            // while activeDialog is null.
            if (activeDialog == null) {
                if (dialogHelper == null) {
                    dialogHelper = new SignInDialogHelper();
                    dialogHelper.attach(this);
                }
                activeDialog = dialogHelper.createDialog();
            }
        } else {
            // When no loading dialog is needed, the activity restarts into the home screen
            // instead.
            restartSignIn();
        }
    }

    /**
     * These factories are protected so a subclass can supply its own fragment types.
     */
    protected SignInInputFragment createCredentialFragment(long authId, long errorCode) {
        return SignInInputFragment.newInstance(authId, errorCode);
    }

    protected InputEmailFragment createEmailFragment(boolean showJabberLogo, long previousError) {
        return InputEmailFragment.newInstance(showJabberLogo, previousError);
    }

    protected SsoSignFragment createSsoFragment(long authId, long errorCode) {
        return SsoSignFragment.newInstance(authId, errorCode, true);
    }

    @Override
    public void onNeedUserEmail(long previousState) {
        // The listener is added only if it was never created, because creating it is the only
        // route to adding it.
        if (null != contextContainer && null == layoutChangeListener) {
            contextContainer.addOnLayoutChangeListener(getLayoutChangeListener());
        }
        showContent();

        InputEmailFragment inputEmailFragment = (InputEmailFragment) getSupportFragmentManager()
                .findFragmentByTag("TAG_INPUT_EMAIL");
        // An existing email fragment gets the new state instead of being replaced, so its
        // on-screen input is kept.
        if (null == inputEmailFragment) {
            showEmailFragment(false, previousState);
        } else {
            inputEmailFragment.applyAuthState(previousState);
        }
    }

    @Override
    public final void onPrimaryServiceSignedIn() {
        showSignInDialog();
    }

    @Override
    public void onPrimaryServiceSignedOut() {
        // do nothing
    }

    public void refreshSsoFragment() {
        SsoSignFragment ssoSignFragment = (SsoSignFragment) getSupportFragmentManager()
                .findFragmentByTag("TAG_SSO_INPUT_CREDENTIAL");
        if (null != ssoSignFragment) {
            ssoSignFragment.startLogin();
        }
    }

    public void restartSignIn() {
        // FLAG_ACTIVITY_CLEAR_TASK clears the task before the home activity opens.
        // overridePendingTransition(0, 0) drops the exit animation.
        Navigator.showHomeActivity(this, Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        overridePendingTransition(0, 0);

        if (null != dialogHelper) {
            // The buddy listener is removed later rather than at once, since restartSignIn can be
            // reached from the helper's own onCancel.
            dialogHelper.unregisterLater();
        }
    }

    /*
         * ----------------- Life Cycle Methods ---------------------------------------- *
         * ---------------------------------------------------------------------------- *
         */
    @Override
    public void onBackPressed() {
        Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "onBackPressed", "click back button on SignInActivity");
        handleBackNavigation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.sign_in_toolbar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        // The sign-in listener is registered before the lifecycle may start below, so early
        // callbacks reach this activity.
        lifecycleDelegate = JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager();
        lifecycleDelegate.addSignInListener(this);

        // Show a splash screen over UI of this activity.
        if (null == savedInstanceState && getIntent().getLongExtra("KEY_I_ERROR_CODE", -1L) == -1L) {
            // The condition above limits this to a fresh launch whose intent has no error code
            // (the default -1). Without a saved account, no splash is shown and the lifecycle is
            // not started here.
            if (JcfServiceManager.getInstance().getSystemServiceManager().hasSavedAccount()) {
                showSplash();

                // start the SDK lifecycle
                boolean runOnDispatcherThread = !JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate()
                        .isStartOnCallerThread();
                lifecycleDelegate.startLifeCycle(runOnDispatcherThread);
            }
        }

        super.onMAMCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_new);

        Toolbar toolbar = (Toolbar) findViewById(R.id.sign_toolbar);
        if (null != toolbar) {
            setSupportActionBar(toolbar);
            // Alpha 0 makes the toolbar background fully transparent while keeping its icons.
            toolbar.getBackground().setAlpha(0);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_sign_in_back);
        }

        scrollView = (ScrollView) findViewById(R.id.content_scroll_view);

        contextContainer = (FrameLayout) findViewById(R.id.contextFragment);
        logoBottom = findViewById(R.id.cisco_logo_bottom);
        if (null != logoBottom) {
            ViewUtils.setVisibleOrGone(logoBottom, !AudioRouteState.isActive());
        }

        // Only on a fresh create; on recreation the FragmentManager restores the fragments itself.
        if (savedInstanceState == null) {
            long errorCode = getIntent().getLongExtra("KEY_I_ERROR_CODE", -1L);
            if (errorCode != -1L) {
                // An auth id of 0 means there is no account to target, so the email fragment is
                // shown with the error.
                long authId = getIntent().getLongExtra("KEY_I_AUTH_ID", 0L);
                if (null != contextContainer) {
                    contextContainer.addOnLayoutChangeListener(getLayoutChangeListener());
                }

                if (authId != 0L){
                    if (getIntent().getBooleanExtra("KEY_B_SSO", false)) {
                        showSsoCredentialFragment(authId, getIntent().getLongExtra("KEY_I_ERROR_CODE", 0L));
                    } else {
                        showCredentialFragment(authId, getIntent().getLongExtra("KEY_I_ERROR_CODE", 0L));
                    }

                    // The extras are removed once used so a later read of the same intent does not
                    // replay the error.
                    getIntent().removeExtra("KEY_I_ERROR_CODE");
                    getIntent().removeExtra("KEY_I_AUTH_ID");
                    getIntent().removeExtra("KEY_B_SSO");
                } else {
                    showEmailFragment(false, getIntent().getLongExtra("KEY_I_ERROR_CODE", 0L));
                    getIntent().removeExtra("KEY_I_ERROR_CODE");
                }
            } else if (!JcfServiceManager.getInstance().getSystemServiceManager().hasSavedAccount()){
                if (null != contextContainer) {
                    contextContainer.addOnLayoutChangeListener(getLayoutChangeListener());
                }

                showEmailFragment(true, 0L);
            }
        }

        // These dialogs are checked on every create, including recreation.
        DialogController.getInstance().showConfigChangeDialog(this);
        showInconsistentJabberDialog();
    }

    @Override
    public void onMAMDestroy() {
        lifecycleDelegate.removeSignInListener(this);

        // The listener is removed only if it was created, which matches the lazy add.
        if(null != layoutChangeListener) {
            contextContainer.removeOnLayoutChangeListener(layoutChangeListener);
        }
        super.onMAMDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.sign_in_help_item:
                DialogController.getInstance().openHelpPage();
                TelemetryReporter.sendEvent("view_sign_in_help");
                break;

            default:
                // do nothing
                break;
        }

        // Every item, including help, still goes through the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // If already signed in, the dialog is shown at once; otherwise the activity waits for
        // onPrimaryServiceSignedIn, a listener that onStop removes.
        if (lifecycleDelegate.isSignedIn()) {
            showSignInDialog();
        } else {
            lifecycleDelegate.addPrimaryServiceListener(this);
        }
    }

    @Override
    protected void onStop() {
        lifecycleDelegate.removePrimaryServiceListener(this);

        if (null != dialogHelper) {
            // Stopping also drops the buddy listener that createDialog registered.
            dialogHelper.unregisterBuddyListener();
        }

        super.onStop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "onSupportNavigateUp", "click back button on SignInActivity");
        handleBackNavigation();
        return true;
    }

    /*
     * ----------------------- Interface Implementation Callback ---------------------------- *
     * -------------------------------------------------------------------------------------- *
     */
    @Override
    public void onNeedCredentials(long authId, long errorCode, boolean isSSO) {
        if (null != contextContainer && null == layoutChangeListener) {
            contextContainer.addOnLayoutChangeListener(getLayoutChangeListener());
        }

        showContent();

        // Error 1210 routes to the Teams activation fragment, which gets the last username as its
        // argument, and skips the SSO and non-SSO handling.
        if (errorCode == 1210L) {
            Logger.info(Logger.LoggerModule.LIFECYCLE, this,
                    "onNeedCredentials", "errorCode 1210... show TeamsAccountActivationFragment");
            showTeamsActivationFragment(JcfServiceManager.getInstance().getSystemServiceManager().getLastUsername());
            return;
        }
        if (isSSO) {
            SsoSignFragment ssoSignFragment = (SsoSignFragment) getSupportFragmentManager()
                    .findFragmentByTag("TAG_SSO_INPUT_CREDENTIAL");

            Logger.info(Logger.LoggerModule.LIFECYCLE, this,
                    "onNeedCredentials", "isSSO... show SSOSignInFragment, ssoSignInFragment==null?" + (ssoSignFragment == null));
            // If the matching fragment already exists, it is updated in place; otherwise it is
            // created and swapped in.
            if (null == ssoSignFragment) {
                showSsoCredentialFragment(authId, errorCode);
            } else {
                ssoSignFragment.updateAuthState(authId, errorCode);
            }
        } else {
            Logger.info(Logger.LoggerModule.LIFECYCLE, this,
                    "onNeedCredentials", "Not SSO... show SignInFragment");
            SignInInputFragment signInFragment =
                    (SignInInputFragment) getSupportFragmentManager().findFragmentByTag("TAG_INPUT_CREDENTIAL");
            if (null == signInFragment) {
                showCredentialFragment(authId, errorCode);
            } else {
                signInFragment.updateAuthState(authId, errorCode);
            }
        }
    }

    @Override
    public void onNeedLocalAuthentication() {
        // When biometrics are available, the prompt's result arrives in onBiometricResult.
        // Otherwise an unavailable dialog is shown, and its dismissal leads to continueSignIn.
        if (BiometricDelegate.getInstance().canAuthenticate()) {
            biometricLauncher.launch(BiometricDelegate.getInstance().createAuthenticationIntent(this));
        } else {
            BiometricDelegate.getInstance().showUnavailableDialog(this, this::onBiometricDismissed);
        }
    }
}
