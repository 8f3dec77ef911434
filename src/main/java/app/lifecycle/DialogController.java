/*
 * Routes session-renewal, session-expiry, HTTP authentication, chat-room invite and sign-in
 * prompts either straight to the user interface or, when the active check fails, to a system
 * notification plus a NotificationAction queued on its MessageBus. switchContext swaps the weakly
 * held context and drains that queue, so deferred actions run once a new context is handed in.
 * Some methods also post events to the default EventBus. A single eager instance holds the shared
 * state: the context reference, the queue and the config-changed flag.
 */
package app.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.IntPair;
import com.cisco.jabber.app.Navigator;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.systemservicemodule.SystemServiceAuthenticatorIds;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.signin.sso.JabberSSOBrowser;
import com.cisco.jabber.signin.sso.WebAuthDialog;
import com.cisco.jabber.signin.ui.SignInActivity;
import com.cisco.jabber.signin.widgets.RefreshTokenAboutToExpireDialogActivity;
import com.cisco.jabber.signin.widgets.SessionExpireDialogActivity;
import com.cisco.jabber.telephony.call.callinprogress.CallInProgressActivity;
import com.cisco.jabber.utils.IntentUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;

import app.startup.DialogUtils;
import app.notification.NotificationHelper;
import app.compat.ActivityFinder;
import app.chatroom.RoomPairEvent;
import app.chat.ui.ShowInviteAction;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

import app.lifecycle.MessageBus;
import app.lifecycle.NotificationAction;
import app.lifecycle.RefreshTokenAction;
import app.lifecycle.SessionExpiredAction;
import app.lifecycle.OpenAuthenticatorAction;

public final class DialogController
{
    private static final DialogController instance = new DialogController();
    /**
     * Fetched once when the singleton is built, so the service manager must be ready before this
     * class is first used.
     */
    private final LifeCycleManager lifecycle = JcfServiceManager.getInstance().getLifeCycleManager();
    private final MessageBus messageBus = new MessageBus();
    /**
     * Set by setConfigChanged and cleared by showConfigChangeDialog, so each change produces at
     * most one dialog.
     */
    private boolean configChanged = false;
    /**
     * Held weakly so a stored activity can still be collected; it starts out as the application
     * instance.
     */
    private WeakReference<Context> context = new WeakReference(JabberApplication.requireInstance());

    private DialogController()
    {

    }

    public static DialogController getInstance()
    {
        return instance;
    }

    public boolean hasEvent(String eventName)
    {
        return this.messageBus.hasEvent(eventName);
    }

    public MessageBus getMessageBus()
    {
        return this.messageBus;
    }

    public Context getContext()
    {
        // Falls back to the application when the weak reference has been cleared.
        if (this.context.get() == null)
        {
            return JabberApplication.getApplication();
        }else{
            return this.context.get();
        }

    }

    public void showRenewalPrompt()
    {
        EventBus.getDefault().post(new IntPair(R.string.session_needs_renewal_title));
    }

    public void showSessionExpired()
    {
        EventBus.getDefault().post(new IntPair(R.string.session_expired, R.string.some_services_have_stopped_working));
        // Besides the EventBus message, this posts a named event on the bus that hasEvent can
        // later report.
        this.messageBus.post("show_expired_activity");
    }

    public void showWebViewActivity()
    {
        this.messageBus.post("show_jabber_webview_activity");
    }

    public void sendLoadingBroadcast()
    {
        Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "requestActivityLoading", null);
        Intent activityIntent = new Intent("com.cisco.jabber.activity.loading");
        // Limiting delivery to one package keeps the broadcast from reaching other apps.
        activityIntent.setPackage("com.cisco.im.intune");
        getContext().sendBroadcast(activityIntent);
    }

    public void setConfigChanged(boolean changed)
    {
        this.configChanged = changed;
    }

    public void showRefreshTokenDialog()
    {
        // In the background, or while the current context is a call-in-progress screen, the user
        // gets a notification and the action waits in the queue until switchContext runs. The
        // sign-in check applies only to the foreground path.
        if (!JabberUtils.isJabberActive() || (getContext() instanceof CallInProgressActivity))
        {
            Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "showRefreshTokenAboutToExpireDialog", "Background show notification");
            NotificationHelper.showSessionRenewalNotification(getContext());
            this.messageBus.send(new RefreshTokenAction());
        }
    else
        {
            Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "showRefreshTokenAboutToExpireDialog", "Foreground show dialog");
            if (this.lifecycle.isSignedIn()) {
                RefreshTokenAboutToExpireDialogActivity.show(getContext(), this.lifecycle.getRefreshTokenRemainingTime());
            }
        }
    }

    public void dismissSessionExpiredDialog()
    {
        SessionExpireDialogActivity.dismiss();
    }

    public void dismissTokenAboutToExpireDialog()
    {
        RefreshTokenAboutToExpireDialogActivity.dismiss();
    }

    public void showConfigChangeDialog(SignInActivity signInActivity)
    {
        if (this.configChanged)
        {
            // Cleared before the dialog is shown, so a repeat call for the same change does
            // nothing.
            this.configChanged = false;
            NotificationHelper.cancelNotification(1007);
            DialogUtils.showOkDialog(signInActivity,
                    signInActivity.getString(R.string.config_change_dialog_title),
                    signInActivity.getString(R.string.config_change_resignin_content),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            signInActivity.refreshSsoFragment();
                        }
                    })
                    .setCancelable(false);
        }
    }

    public void showHttpAuthDialog(WebView view, HttpAuthHandler handler, String host, String realm, boolean suppressWebError)
    {
        String username = null;
        String password = null;
        // Saved credentials are used only when the handler allows it, a view exists and the stored
        // array has exactly two elements. Both must be non-null to skip the dialog.
        if ((handler.useHttpAuthUsernamePassword()) && (view !=null))
        {
            String[] savedCredentials = view.getHttpAuthUsernamePassword(host, realm);
            if ((savedCredentials != null) && (savedCredentials.length == 2))
            {
                username = savedCredentials[0];
                password = savedCredentials[1];
            }

        }


        if ((username != null) && (password != null)) {
            handler.proceed(username, password);
        } else {

            // Otherwise the user is asked through a dialog attached to the activity found from the
            // current context.
            Activity activity = ActivityFinder.findActivity(getContext());
            if (activity != null)
            {
                WebAuthDialog webAuthDialog = new WebAuthDialog(activity, host, realm);
                webAuthDialog.setCredentialsListener(new WebAuthDialog.CredentialsListener()
                {
                    @Override
                    public void onCredentialsEntered(String dialogHost, String dialogRealm, String enteredUsername, String enteredPassword)
                    {
                        handler.proceed(enteredUsername, enteredPassword);
                    }


                });
                webAuthDialog.setCancelListener(new WebAuthDialog.CancelListener()
                {
                    @Override
                    public void onCancel()
                    {
                        // Cancelling records an authentication web error unless the caller asked
                        // to suppress it, then cancels the request either way.
                        if (!suppressWebError) {
                            JabberSSOBrowser.getInstance().setWebError(JabberSSOBrowser.WebError.AUTHENTICATE);
                        }
                        handler.cancel();
                    }
                });
                webAuthDialog.show();
            }
            else
            {
                Logger.error(Logger.LoggerModule.LIFECYCLE, DialogController.class, "showHttpAuthenticationDialog", "Cannot find activity to attach authentication dialog.");
            }
        }

    }

    public void notifyMessage(String  room, String from)
    {
        // When active, EventBus listeners get the room and sender at once and the pending
        // notification is removed. Otherwise the invite waits in the queue for switchContext.
        if (JabberUtils.isJabberActive())
        {
            EventBus.getDefault().post(new RoomPairEvent(room, from));
            NotificationHelper.cancelNotification(1022);
        }

        else
            this.messageBus.send(new ShowInviteAction(room, from));

    }

    public void openAuthenticator(String authUrl, SystemServiceAuthenticatorIds authenticatorIds)
    {
        Activity currentActivity = JabberApplication.getCurrentActivity();
        // Needs both the active check and a current activity, since the SSO screen is started from
        // that activity. If either fails, the request is queued with its URL and ids.
        if ((JabberUtils.isJabberActive()) && (currentActivity != null))
            Navigator.showJabberSso(currentActivity, authUrl, authenticatorIds);
        else
            this.messageBus.send(new OpenAuthenticatorAction(authUrl, authenticatorIds));
    }

    public void openHelpPage()
    {
        // Opens a fixed help page with whatever getContext currently returns.
        IntentUtils.openUrl(getContext(), "https://docs.example/article/en-us/nl6yyo3");
    }

    public void showTokenExpiredDialog()
    {
        // Same split as showRefreshTokenDialog; the foreground path also posts the renewal title
        // to EventBus before showing the expiry dialog.
        if (!JabberUtils.isJabberActive() || (getContext() instanceof CallInProgressActivity))
        {
            Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "showTokenExpiredDialog", "Background show notification");
            NotificationHelper.showSessionExpiredNotification(getContext());
            this.messageBus.send(new SessionExpiredAction());
        }
        else
        {
            Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "showTokenExpiredDialog", "Foreground show dialog");
            if (this.lifecycle.isSignedIn())
            {
                EventBus.getDefault().post(new IntPair(R.string.session_needs_renewal_title));
                SessionExpireDialogActivity.show(getContext());
            }
        }
    }

    // Runs every action queued while no suitable context was available
    public void switchContext(Context newContext)
    {
        Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "switchActivity", "context = %s", newContext);
        // The reference is replaced before the drain, so queued actions run when getContext
        // already returns the new context.
        this.context = new WeakReference(newContext);
        // Polls until the bus returns null, executing actions on the calling thread in the order
        // poll hands them out.
        for (NotificationAction action = this.messageBus.poll(); action != null; action = this.messageBus.poll()) {
            action.execute();
        }
    }
}
