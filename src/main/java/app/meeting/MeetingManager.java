package app.meeting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;
import androidx.core.util.Pair;

import com.cisco.im.intune.R;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.conversationservicemodule.ConferenceEscalationType;
import com.cisco.jabber.jcf.global.StringVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageCommandCode;
import com.cisco.jabber.jcf.impresenceservicesmodule.RichPresenceStatus;
import com.cisco.jabber.jcf.meetingservicemodule.MeetingService;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.featuresets.MeetingFeatureSet;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.service.im.InstantMessageManager;
import com.cisco.jabber.service.presence.delegate.PresenceServiceDelegate;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.IntentUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.MeetingUtils;

import app.meeting2.LoggingMeetingCallback;
import app.platform.ComponentStateManager;
import app.conference.ConversationWrapper;
import app.startup.BaseActivity;
import app.startup.DialogUtils;
import app.ui.ProgressDialogFragment;

import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import webex.meeting.wbxinfo.RemoteWBXInfoCallback;
import webex.meeting.wbxinfo.WBXInfoResponse;
import webex.meeting.wbxinfo.WBXInfoService;

public class MeetingManager {
    /**
     * Message codes routed by MeetingHandler. MSG_INIT_MEETING, MSG_START_MEETING,
     * MSG_JOIN_MEETING and MSG_START_CMR_MEETING carry the WBXInfoResponse, or null, from
     * sendMeetingStatus. MSG_MEETING_STATUS carries a WBXInfoResponse.MeetingInfo from the remote
     * callback, and MSG_MEETING_END carries a String that is passed to CMRMeetingEnd.
     */
    private static final int MSG_MEETING_END = 1;
    private static final int MSG_MEETING_STATUS = 2;
    private static final int MSG_INIT_MEETING = 3;
    private static final int MSG_START_MEETING = 4;
    private static final int MSG_JOIN_MEETING = 5;
    private static final int MSG_START_CMR_MEETING = 6;

    /**
     * Site URL (first) and site name (second) from the meeting account, set by startHostedMeeting
     * and launchCmrMeeting; sendInvitations uses empty strings while it is null.
     */
    private Pair<String, String> hostInfo;

    private BroadcastReceiver joinReceiver = null;

    private BroadcastReceiver endReceiver = null;

    /**
     * Remote interface of the meeting client's info service. It is non-null only between
     * onServiceConnected and a disconnect or unbind, and its blocking binder calls are made from
     * the worker thread.
     */
    private WBXInfoService wbxInfoService;

    /**
     * Created once by getCallback and reused, so unbindWbxService and onServiceDisconnected
     * unregister the same instance that was registered.
     */
    private RemoteWBXInfoCallback wbxCallback = null;

    private ServiceConnection serviceConnection = null;

    /**
     * Background thread and handler for blocking binder calls. They are created lazily by
     * postQueryTask or postRegisterTask and torn down by stopWorkerThread, after which the next
     * post starts a fresh thread.
     */
    private HandlerThread workerThread = null;
    private Handler workerHandler = null;

    /**
     * serviceBound mirrors the connection state, and joinUrlRequested stops handleScheduleStatus
     * from asking for the join URL again on repeated status updates. cmrPending and cmrStarted
     * record that a CMR flow is active and whether it was launched (true) or joined (false).
     * cmrStartSent lets the CMR start invitation go out only once until the meeting ends.
     */
    private boolean serviceBound = false;
    private boolean joinUrlRequested = false;
    private boolean cmrPending = false;
    private boolean cmrStarted = false;
    private boolean cmrStartSent = false;

    /**
     * Optional hook notified when a start or join flow is handed off; it is set and cleared
     * through setListener and clearListener.
     */
    private LaunchListener listener;

    /**
     * Meeting details captured from MeetingService callbacks. They are read later by
     * buildMeetingUri, buildWbxUri, handleScheduleStatus and sendInvitations, and each new
     * callback overwrites them.
     */
    private String jid;
    private String meetingKey;
    private String meetingPassword;
    private String meetingName;
    private String meetingToken;

    /**
     * Raw invitation text saved by joinMeeting. It is parsed only after the status query returns,
     * in handleJoinAfterQuery.
     */
    private String invitation;

    private final MeetingService meetingService;
    /**
     * Recipients of the one-to-one meeting, set by startMeeting. The first entry is used to
     * request the join URL, and sendInvitations clears the array once the invitations are sent.
     */
    private String[] attendees;

    /**
     * Held weakly so a pending query or callback does not keep a finished Activity alive; every
     * reader must cope with a cleared reference.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<ConversationWrapper> conversationRef;

    /**
     * Receives meeting events from MeetingService once registerMeetingCallback has run. Each
     * override calls super first and then continues the flow in this class.
     */
    private final LoggingMeetingCallback meetingCallback = new LoggingMeetingCallback() {

        @Override
        public void onMeetingError(String uuid, int error) {
            Logger.debug(Logger.LoggerModule.MEETING, this, "onMeetingError", "Error Code is : %s",
                    String.valueOf(error));
            // Clearing activityRef after reporting the error means a later status message finds no
            // Activity, so it neither launches nor shows more UI for the failed attempt.
            if (activityRef != null) {
                Activity activity = activityRef.get();
                if (activity != null) {
                    dismissLaunchDialog();
                    showMeetingFailedDialog(activity);
                }
                activityRef = null;
            }
        }

        @Override
        public void onGetJoinURL(String uuid, String joinURL) {
            super.onGetJoinURL(uuid, joinURL);
            Logger.info(Logger.LoggerModule.MEETING, this, "onGetJoinURL",
                    "attendee = %s, joinURL = %s", uuid, joinURL);
            // The join URL answers requestJoinUrl. It is sent as a regular, non-converged
            // invitation to every attendee still stored.
            sendInvitations(joinURL, false);
        }

        /**
         * This is called when a converged meeting is started.
         */
        @Override
        public void onConvergedMeetingStarted(final String url) {
            super.onConvergedMeetingStarted(url);
            Logger.info(Logger.LoggerModule.MEETING, this, "onConvergedMeetingStarted",
                    "joinUrl = %s", url);
            // Show the url to the user
            Handler handler = new Handler(Looper.getMainLooper());
            // The callback thread is not known to be the main thread, so opening the URL is posted
            // to the main looper. The invitations and the dialog dismissal below run at once,
            // without waiting for it.
            handler.post(() -> showJoinUrl(url));
            sendInvitations(url, true);
            dismissLaunchDialog();
        }

        private void showJoinUrl(String url) {
            // Uses whichever Activity is currently in front rather than activityRef, so the URL
            // still opens if the starting Activity has gone; when no Activity is in front, nothing
            // is opened.
            Activity activity = JabberApplication.getCurrentActivity();
            if (activity != null) {
                // The URL may arrive XML-escaped. For example, "a?x=1&amp;y=2" becomes "a?x=1&y=2"
                // before it is opened.
                IntentUtils.openUrl(activity, url.replace("&amp;", "&"));
            }
        }

        @Override
        public void onJoinCMRMeeting(String jid, String instanceName, String sessionName, String meetingKey, String meetingToken, String hostName) {
            super.onJoinCMRMeeting(jid, instanceName, instanceName, meetingKey, meetingToken, hostName);
            Logger.info(Logger.LoggerModule.MEETING, this, "onJoinCMRMeeting",
                    "jid = %s, siteUrl = %s, siteName = %s, meetingKey = %s, " +
                            "meetingToken = %s", jid, instanceName, sessionName, meetingKey, meetingToken);
            // Joining stores the meeting details and sets cmrPending with cmrStarted false. A
            // later in-meeting status then reports CMRMeetingJoined rather than a start.
            joinCmrMeeting(jid, instanceName, sessionName, meetingKey, meetingToken, hostName);
        }

        @Override
        public void onLaunchCMRMeeting(String jid, String instanceUrl, boolean isWebExSite, String meetingKey, String meetingToken, String hostName) {
            super.onLaunchCMRMeeting(jid, instanceUrl, isWebExSite, meetingKey, meetingToken, hostName);
            Logger.info(Logger.LoggerModule.MEETING, this, "onLaunchCMRMeeting",
                    "jid = %s, encodeJoinUrl = %s, isWebexLaunch = %s, meetingKey = %s, " +
                            "meetingToken = %s", jid, instanceUrl, isWebExSite, meetingKey, meetingToken);
            // Launching sets cmrStarted true. When the client later reports the meeting as in
            // progress, handleScheduleStatus sends the CMR invitation and the start report.
            launchCmrMeeting(jid, instanceUrl, isWebExSite, meetingKey, meetingToken, hostName);
        }

        @Override
        public void onMeetingStarted(String uuid, String url, String siteUrl, String meetingKey, boolean isHost) {
            super.onMeetingStarted(uuid, url, siteUrl, meetingKey, isHost);
            Logger.info(Logger.LoggerModule.MEETING, this, "onMeetingStarted",
                    "sessionName = %s, meetingKey = %s, meetingToken = %s, host = %s",
                    uuid, url, siteUrl, isHost);
            // Only the host opens the meeting in the external client here; non-host starts take no
            // action in this callback.
            if (isHost) {
                startHostedMeeting(url, siteUrl, meetingKey);
            }
        }
    };

    private Handler messageHandler;

    /**
     * The handler wraps the service and this manager in weak references so queued messages keep
     * neither alive. MeetingHandler takes the Looper of the constructing thread, so the
     * constructor must run on a thread that has one, or Handler throws.
     */
    protected MeetingManager(MeetingService meetingService, ContactItem contact) {
        this.meetingService = meetingService;
        messageHandler = new MeetingHandler(new WeakReference<>(meetingService),
                new WeakReference<>(this));
    }

    /**
     * Runs on the worker thread because getWbxInfo is a blocking binder call. The result goes to
     * messageHandler with the same what code. obj stays null when the service is not yet connected
     * or the call throws, and MeetingHandler then lets start and join flows launch the client
     * anyway.
     */
    @WorkerThread
    private void sendMeetingStatus(int what) {
        Message message = Message.obtain();
        message.what = what;
        if (wbxInfoService != null) {
            try {
                WBXInfoResponse response = wbxInfoService.getWbxInfo();
                Logger.debug(Logger.LoggerModule.MEETING, MeetingManager.class,
                        "asyncQueryMeetingStatus", "response: %d", response.errorNumber);
                message.obj = response;
            } catch (RemoteException e) {
                e.printStackTrace();
                message.obj = null;
            }
        }
        messageHandler.sendMessage(message);
        Logger.debug(Logger.LoggerModule.MEETING, MeetingManager.class,
                "asyncQueryMeetingStatus", "message sent");
    }

    /**
     * The progress dialog needs a fragment manager, so only BaseActivity subclasses get one; other
     * activities get a log line and no dialog.
     */
    private void showLaunchDialog(Activity activity) {
        if (activity instanceof BaseActivity) {
            ProgressDialogFragment.showProgress(((BaseActivity) activity).getSupportFragmentManager(),
                    R.string.launching_meeting, false);
        } else {
            Logger.info(Logger.LoggerModule.MEETING, MeetingManager.class, "showMeetingLaunchingDialog",
                    "Show launch dialog failed, not an BaseActivity or Null.");
        }
    }

    private void showMeetingFailedDialog(Activity activity) {
        DialogUtils.showMessage(activity,
                activity.getString(R.string.webexmeeting_failed_title),
                activity.getString(R.string.webexmeeting_failed_message));
    }

    /**
     * Runs after the status query found no meeting in progress. Escalation and the listener both
     * need a stored conversation reference and a live Activity; a cleared conversation skips only
     * the escalation.
     */
    private void startCmrAfterQuery(Activity activity) {
        Logger.debug(Logger.LoggerModule.MEETING, ServiceConnection.class,
                "startCMRMeetingAfterQuery", "conversationDelegate:" + conversationRef);

        if (conversationRef != null && activity != null) {
            ConversationWrapper conversationDelegate = conversationRef.get();
            if (conversationDelegate != null) {
                conversationDelegate.escalateToConference(ConferenceEscalationType.WebEx);
            }
            if (listener != null) {
                listener.onLaunch(activity);
            }
        }
    }

    /**
     * Posted by postRegisterTask from onServiceConnected. It registers the shared instance from
     * getCallback, after which onWbxInfoAvailable starts delivering MSG_MEETING_STATUS messages.
     */
    @WorkerThread
    private void registerWbxCallback() {
        if (wbxInfoService != null) {
            try {
                wbxInfoService.registerCallback(getCallback());
            } catch (RemoteException e) {
                Logger.error(Logger.LoggerModule.MEETING, MeetingManager.class,
                        "asyncRegCallBack", "Exception:" + e.getMessage());
            }
        }
    }

    /**
     * Binds by action with an explicit package so only the meeting client's service can answer.
     * The returned flag only says whether the system accepted the bind request; wbxInfoService is
     * filled in later by onServiceConnected.
     */
    private boolean bindWbxService() {
        Intent intent = new Intent("com.cisco.webex.meetings.service.IWBXInfoService");
        intent.setPackage("com.cisco.webex.meetings");
        return JabberApplication.getApplication().bindService(intent, createServiceConnection(),
                Context.BIND_AUTO_CREATE);
    }

    private String buildMeetingUri(String instanceName, String sessionName, String password) {

        StringBuilder builder = new StringBuilder("wbx://meeting/");

        JcfServiceManager serviceManager = JcfServiceManager.getInstance();

        MeetingFeatureSet.MeetingAccountData data =
                serviceManager.getSystemServiceManager().getMeetingFeatureSet().getMeetingAccount();
        builder.append(instanceName);
        builder.append("/");
        builder.append(sessionName);
        builder.append("?");
        builder.append("MK");
        builder.append("=");
        builder.append(meetingKey);

        builder.append("&");
        builder.append("PWD");
        builder.append("=");
        builder.append(password);
        builder.append("&");
        builder.append("sitetype");
        builder.append("=");
        // siteTypeName turns siteFlag 1 into "ORION" and any other value into "TRAIN".
        builder.append(siteTypeName(data.siteFlag));

        builder.append("&");
        builder.append("r2sec");
        builder.append("=");
        builder.append(data.siteR2Sec);

        builder.append("&");
        builder.append("UN");
        builder.append("=");
        builder.append(data.userName);

        builder.append("&");
        builder.append("MTGTK");
        builder.append("=");
        builder.append(meetingToken);

        builder.append("&");
        builder.append("TK");
        builder.append("=");
        builder.append(Uri.encode(data.userToken));

        return builder.toString();
    }

    /**
     * Returns without action when the Activity is gone or finishing, so a start queued before the
     * user left does nothing. Otherwise it asks MeetingService for the instant meeting and
     * notifies the listener.
     */
    private void startInstantAfterQuery(Activity activity) {
        Logger.debug(Logger.LoggerModule.MEETING, ServiceConnection.class,
                "startInstantMeetingAfterQuery", null);
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // All the conditions are met, start the instant meeting
        startOneToOneMeeting(attendees);
        if (listener != null) {
            listener.onLaunch(activity);
        }
    }

    /**
     * Builds the host launch URI from the stored meetingKey and meetingToken plus the account
     * data, with a parameter set chosen by siteFlag. For siteFlag 1 it adds MPW and JMPW (both the
     * encrypted password), STY=4 and SK; for any other value it adds sitetype=TRAIN, PWD and TK.
     * Only the user token is URI-encoded.
     */
    private String buildWbxUri(MeetingFeatureSet.MeetingAccountData data, String instanceName,
                               String sessionName) {
        StringBuilder builder = new StringBuilder("wbx://meeting/");
        builder.append(instanceName);
        builder.append("/");
        builder.append(sessionName);
        builder.append("?");
        builder.append("MK");
        builder.append("=");
        builder.append(meetingKey);
        builder.append("&");
        builder.append("r2sec");
        builder.append("=");
        builder.append(data.siteR2Sec);
        builder.append("&");
        builder.append("UN");
        builder.append("=");
        builder.append(data.userName);
        builder.append("&");
        builder.append("MTGTK");
        builder.append("=");
        builder.append(meetingToken);
        if (data.siteFlag == 1) {
            builder.append("&");
            builder.append("MPW");
            builder.append("=");
            builder.append(data.encryptedPassword);
            builder.append("&");
            builder.append("JMPW");
            builder.append("=");
            builder.append(data.encryptedPassword);
            builder.append("&STY=4");
            builder.append("&");
            builder.append("SK");
            builder.append("=");
            builder.append(Uri.encode(data.userToken));
        } else {
            builder.append("&");
            builder.append("sitetype");
            builder.append("=");
            builder.append("TRAIN");
            builder.append("&");
            builder.append("PWD");
            builder.append("=");
            builder.append(meetingPassword);
            builder.append("&");
            builder.append("TK");
            builder.append("=");
            builder.append(Uri.encode(data.userToken));
        }

        return builder.toString();
    }

    /**
     * Unregisters the callback before unbinding so the remote side stops calling into this
     * process. It does nothing when no service is connected.
     */
    private void unbindWbxService() {
        if (wbxInfoService != null) {
            try {
                wbxInfoService.unregisterCallback(wbxCallback);
                JabberApplication.getApplication().unbindService(serviceConnection);
                wbxInfoService = null;
                serviceBound = false;
                Logger.info(Logger.LoggerModule.MEETING, MeetingManager.class,
                        "disconnectFromWBXService", "disconnect from remote service");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If the first bind request is refused, one retry is scheduled on messageHandler after 5 *
     * 1000 ms, five seconds. There is no further retry if that one is refused too.
     */
    private void tryBindWbxIfNeeded() {
        Logger.debug(Logger.LoggerModule.MEETING, MeetingManager.class, "tryBindWebexIfNeeded",
                "current mRemoteServiceBinded: %s", serviceBound);
        if (!ensureWbxInfoService()) {
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ensureWbxInfoService();
                }
            }, 5 * 1000);
        }
    }

    private void dismissLaunchDialog() {
        Logger.info(Logger.LoggerModule.MEETING, MeetingManager.class,
                "dismissMeetingLaunchDialog", null);
        ProgressDialogFragment.dismissProgress();

    }

    /**
     * Each receiver is unregistered only if set, then cleared, so a second call does not
     * unregister it twice. Any exception is printed and swallowed so release can go on to
     * unbinding.
     */
    private void unregisterReceivers(Context context) {
        try {
            if (joinReceiver != null) {
                context.unregisterReceiver(joinReceiver);
                joinReceiver = null;
            }
            if (endReceiver != null) {
                context.unregisterReceiver(endReceiver);
                endReceiver = null;
            }
            Logger.info(Logger.LoggerModule.MEETING, MeetingManager.class,
                    "unregisterMeetingBroadcastReceiver",
                    "unregister broardcast receiver from the context");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true at once when a service is already connected. Otherwise it starts a bind and
     * returns whether the system accepted it, so true here does not yet mean wbxInfoService is
     * usable.
     */
    private boolean ensureWbxInfoService() {
        Logger.debug(Logger.LoggerModule.MEETING, MeetingManager.class,
                "ensureWBXInfoService", "iWBXInfoService:" + wbxInfoService);
        if (wbxInfoService != null) return true;
        //bind remote service and register the callback
        boolean ret = bindWbxService();
        Logger.debug(Logger.LoggerModule.MEETING, MeetingManager.class,
                "ensureWBXInfoService", "bind res:" + ret);
        return ret;
    }

    private Activity getActivity() {
        return (activityRef != null) ? activityRef.get() : null;
    }

    /**
     * Binder callbacks arrive on a binder thread, so onWbxInfoAvailable only forwards the meeting
     * info to messageHandler rather than touching the manager's state directly.
     */
    private RemoteWBXInfoCallback getCallback() {
        if (wbxCallback == null) {
            wbxCallback = new RemoteWBXInfoCallback.RemoteWBXInfoCallbackStub() {
                @Override
                public void onWbxInfoChanged(WBXInfoResponse arg0)
                        throws RemoteException {

                }

                @Override
                public void onWbxInfoAvailable(WBXInfoResponse response)
                        throws RemoteException {
                    // Only responses with responseType 3 are forwarded; null and every other type
                    // are dropped.
                    if (response == null || response.responseType != 3) {
                        return;
                    }
                    Message m = Message.obtain();
                    m.what = MSG_MEETING_STATUS;
                    m.obj = response.meetingInfo;
                    messageHandler.sendMessage(m);
                }
            };
        }
        return wbxCallback;
    }

    /**
     * Sets or clears the in-meeting rich presence, and does nothing when no presence delegate is
     * available. Teams mode or the meeting-presence setting selects the dedicated meeting status;
     * otherwise the generic InMeeting status is used.
     */
    @MainThread
    private static void updateInMeetingStatus(boolean inmeeting) {
        Logger.debug(Logger.LoggerModule.MEETING, ServiceConnection.class,
                "update in meeting", "status in meeting:" + inmeeting);

        PresenceServiceDelegate presenceServiceDelegate =
                JcfServiceManager.getInstance().getPresenceService().getPresenceDelegate();
        if (presenceServiceDelegate == null) return;
        if (ChatUtils.isTeamsMode()
                || JcfServiceManager.getInstance().getConfigManager().getMeetingConfigDelegate().isWebexMeetingPresenceEnabled()) {
            presenceServiceDelegate.updateRichPresenceStatus(RichPresenceStatus.InWebexMeeting, inmeeting);
        } else {
            presenceServiceDelegate.updateRichPresenceStatus(RichPresenceStatus.InMeeting, inmeeting);
        }
    }

    private static
    String parseJoinInfo(String joinInfo) {
        XmlPullParserFactory parserFactory = null;
        XmlPullParser parser = null;

        if (TextUtils.isEmpty(joinInfo)) {
            return "";
        }

        if (joinInfo.lastIndexOf("<info>") < 0) {
            return "";
        }

        String uri = "";
        try {
            parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            parser = parserFactory.newPullParser();
            // Parsing starts at the last "<info>". Text before it, such as the readable part of
            // the invitation, never reaches the parser, and a later block wins over an earlier
            // one.
            String info = joinInfo.substring(joinInfo.lastIndexOf("<info>"),
                    joinInfo.length());
            parser.setInput(new StringReader(info));
            int eventCode = parser.getEventType();
            String tag = "";
            String site = "";
            String sitename = "";
            String mk = "";
            String mpwd = "";
            String ep = "";
            String isorion = "";
            String r2sec = "";

            // The latest START_TAG name is kept in tag and reset on END_TAG, so each TEXT event is
            // credited to the element that directly encloses it. Text between elements is ignored
            // because tag is then empty, and text directly inside info is skipped.
            while (eventCode != XmlPullParser.END_DOCUMENT) {
                switch (eventCode) {
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        if (tag.equals("info")) {
                            break;
                        }
                        if ("url".equals(tag)) {
                            site = parser.getText();
                        } else if ("sitename".equals(tag)) {
                            sitename = parser.getText();
                        } else if ("mk".equals(tag)) {
                            mk = parser.getText();
                        } else if ("wun".equals(tag)) {
                            // The wun and mail values are read but not kept, so they never appear
                            // in the built URI.
                            parser.getText();
                        } else if ("mpwd".equals(tag)) {
                            mpwd = parser.getText();
                        } else if ("mail".equals(tag)) {
                            parser.getText();
                        } else if ("EncryptedMtgPwd".equals(tag)) {
                            ep = parser.getText();
                        } else if ("isorion".equals(tag)) {
                            isorion = parser.getText();
                        } else if ("r2sec".equals(tag)) {
                            r2sec = parser.getText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tag = "";
                        break;
                }// end switch
                eventCode = parser.next();
            }// end while
            if (!site.isEmpty() && !sitename.isEmpty()) {
                // When isorion is "true", in any case, the encrypted password replaces mpwd and
                // the query uses MPW plus STY=4; otherwise it uses PWD. JMPW always repeats the
                // chosen password.
                if (isorion.equalsIgnoreCase("true")) {
                    mpwd = ep;
                }

                StringBuilder builder = new StringBuilder("wbx://meeting/");
                builder.append(site);
                builder.append("/");
                builder.append(sitename);
                builder.append("?");
                builder.append("MK");
                builder.append("=");
                builder.append(mk);
                if (isorion.equalsIgnoreCase("true")) {
                    builder.append("&");
                    builder.append("MPW");
                    builder.append("=");
                    builder.append(mpwd);
                } else {
                    builder.append("&");
                    builder.append("PWD");
                    builder.append("=");
                    builder.append(mpwd);
                }

                builder.append("&");
                builder.append("JMPW");
                builder.append("=");
                builder.append(mpwd);

                if (isorion.equalsIgnoreCase("true")) {
                    builder.append("&STY=4");
                }

                // A missing or empty r2sec element becomes r2sec=1.
                if (!r2sec.isEmpty()) {
                    builder.append("&");
                    builder.append("r2sec");
                    builder.append("=");
                    builder.append(r2sec);
                } else {
                    builder.append("&");
                    builder.append("r2sec");
                    builder.append("=");
                    builder.append("1");
                }

                uri = builder.toString();
            } else {
                return null;
            }


        } catch (XmlPullParserException e) {
            Logger.error(Logger.LoggerModule.MEETING, MeetingManager.class,
                    "XmlPullParserException", "%s \n %s", e.getMessage(), e.getStackTrace());
            return null;
        } catch (IOException e) {
            Logger.error(Logger.LoggerModule.MEETING, MeetingManager.class,
                    "IOException", "%s \n %s", e.getMessage(), e.getStackTrace());
            return null;
        }

        return uri;
    }

    /**
     * VIEW intents built here are marked browsable, like links opened from outside the app.
     */
    private static Intent createViewIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return intent;
    }

    /**
     * Sets joinUrlRequested so that handleScheduleStatus asks for the URL only once per hosted
     * meeting; the answer arrives through onGetJoinURL.
     */
    private void requestJoinUrl(String uuid, String attendee) {
        meetingService.getJoinURL(uuid, attendee);
        joinUrlRequested = true;
    }

    @SuppressLint("StringFormatMatches")
    private String buildInvitationText(String sender, String joinUrl) {
        return JabberApplication.getApplication().getString(R.string.jabber_invitation_rich_text,
                sender, joinUrl);
    }

    /**
     * Maps 1 to "ORION" and every other value, including 0 and negatives, to "TRAIN".
     */
    private static String siteTypeName(int siteType) {
        switch (siteType) {
            case 1:
                return "ORION";
            default:
                return "TRAIN";
        }
    }

    /**
     * A single connection object is created and reused, so unbindService in unbindWbxService
     * receives the same instance that bindService used.
     */
    private ServiceConnection createServiceConnection() {
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnection() {

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    // Once the client's service is lost, presence can no longer be kept current,
                    // so the in-meeting status is cleared and the worker thread stopped; queued
                    // tasks on that thread are dropped by quit.
                    updateInMeetingStatus(false);
                    MeetingManager.this.serviceBound = false;
                    stopWorkerThread();
                    try {
                        wbxInfoService.unregisterCallback(wbxCallback);
                        wbxInfoService = null;
                    } catch (RemoteException e) {
                        wbxInfoService = null;
                        e.printStackTrace();
                    }
                    Logger.debug(Logger.LoggerModule.MEETING, ServiceConnection.class,
                            "onServieDisconnected",
                            "binded status:" + MeetingManager.this.serviceBound);
                }

                @Override
                public void onServiceConnected(ComponentName arg0, IBinder arg1) {
                    Logger.debug(Logger.LoggerModule.MEETING, ServiceConnection.class,
                            "onServiceConnected bind to WBXServiceINfo", null);
                    // After connecting, callback registration and the init status query are
                    // posted, in that order, to the same worker thread. Registration therefore
                    // runs first, and the MSG_INIT_MEETING result then updates presence.
                    wbxInfoService = WBXInfoService.WBXInfoServiceStub
                            .asInterface(arg1);
                    MeetingManager.this.serviceBound = true;
                    postRegisterTask();
                    initMeetingStatus();
                }
            };
        }
        return serviceConnection;
    }

    /**
     * Runs after the status query found no meeting in progress; a missing or finishing Activity
     * cancels the join.
     */
    private void handleJoinAfterQuery(Activity activity) {
        Logger.debug(Logger.LoggerModule.MEETING, ServiceConnection.class,
                "handleJoinAfterQuery", "invitation:" + invitation);
        if (activity == null || activity.isFinishing()) {
            return;
        }
        joinByInvitation(activity, invitation);
        if (listener != null) {
            listener.onLaunch(activity);
        }
    }

    /**
     * Stores the meeting details for buildMeetingUri and later status handling, then launches the
     * client with the group jid as GROUPID. The state is stored even when the Activity is gone,
     * though nothing is launched then.
     */
    private void joinCmrMeeting(String jid, String instanceName, String sessionName,
                                String meetingKey, String meetingToken, String hostName) {
        cmrPending = true;
        cmrStarted = false;
        this.jid = jid;
        this.meetingKey = meetingKey;
        this.meetingPassword = meetingToken;
        this.meetingToken = hostName;
        if (activityRef == null) return;
        Activity activity = activityRef.get();
        if (activity == null) return;
        joinMeetingByUrl(activity,
                buildMeetingUri(instanceName, sessionName, meetingToken),
                true, jid);
        dismissLaunchDialog();
    }

    private void joinByInvitation(Context context, String invitation) {
        // The strategies run in order: the info block or any plain URL, then the escaped
        // "&lt;JoinURL>" form, then the raw "<JoinURL>" tag. The later two only run when the first
        // finds no usable URI. Binding is attempted whatever the outcome.
        boolean joined = tryJoinWithJabberFormat(context, invitation);
        if (!joined) {
            joined = tryOpenJoinUrl(context, invitation);
        }
        if (!joined) {
            joinByJoinUrlTag(context, invitation);
        }
        tryBindWbxIfNeeded();
    }

    /**
     * With fromWbx, the URI is built from the account's site data and opened in the client, and
     * the start invitation waits until the client reports the meeting as in progress. Otherwise
     * the invitation and CMRMeetingStarted are sent at once.
     */
    private void launchCmrMeeting(String jid, String meetingName, boolean fromWbx,
                                  String meetingKey, String meetingToken, String hostName) {
        cmrPending = true;
        cmrStarted = true;
        this.jid = jid;
        this.meetingName = meetingName;
        this.meetingKey = meetingKey;
        this.meetingPassword = meetingToken;
        this.meetingToken = hostName;
        if (fromWbx) {
            if (activityRef == null) return;

            Activity activity = activityRef.get();
            if (activity == null) return;
            MeetingFeatureSet.MeetingAccountData data =
                    JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().getMeetingAccount();
            hostInfo = new Pair<>(data.siteUrl, data.siteName);

            joinMeetingByUrl(activity,
                    buildWbxUri(data, hostInfo.first, hostInfo.second),
                    true, jid);
            dismissLaunchDialog();
        } else {
            sendCmrInvitation(jid, meetingName);
            meetingService.CMRMeetingStarted(jid);
        }
    }

    /**
     * Hosted-meeting path. It clears cmrPending so status updates take the non-CMR branch, resets
     * joinUrlRequested so a fresh join URL will be requested, stores the values buildWbxUri reads
     * and opens the client without a GROUPID.
     */
    private void startHostedMeeting(String url, String siteUrl, String meetingKey) {
        cmrPending = false;
        this.meetingKey = url;
        this.meetingPassword = siteUrl;
        this.meetingToken = meetingKey;
        joinUrlRequested = false;
        if (activityRef == null) return;
        Activity activity = activityRef.get();
        if (activity == null) return;
        MeetingFeatureSet.MeetingAccountData data =
                JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().getMeetingAccount();
        hostInfo = new Pair<>(data.siteUrl, data.siteName);

        joinMeetingByUrl(activity, buildWbxUri(data, hostInfo.first, hostInfo.second),
                false, null);
        dismissLaunchDialog();
    }

    /**
     * Reacts to the meeting state reported by the client. A CMR flow is handled when the reported
     * group jid matches the stored jid, or for any jid whenever isMeetingClientSupported returns
     * false. Example with cmrPending and cmrStarted true: status 1 sends the invitation and
     * CMRMeetingStarted once, a repeated status 1 sends nothing because cmrStartSent is set, and
     * status 0 sends CMRMeetingEnd and resets both flags.
     */
    private void handleScheduleStatus(String jid, String meetingKey, int status) {
        boolean handlecmr = false;
        if (cmrPending && (TextUtils.equals(jid, this.jid) || !isMeetingClientSupported())) {
            handlecmr = true;
        }
        Logger.debug(Logger.LoggerModule.MEETING, MeetingManager.class,
                "handle schedule meeting for new wbx api",
                "is same cmr:" + handlecmr
                        + " joinUriSend:" + joinUrlRequested + " jid:" + this.jid
                        + " MeetingKey:" + meetingKey + " status:" + status
                        + " iscmr start:" + cmrStarted);
        if (status == 1) {
            if (handlecmr) {
                if (cmrStarted) {
                    if (!cmrStartSent) {
                        cmrStartSent = true;
                        sendCmrInvitation(this.jid, meetingName);
                        meetingService.CMRMeetingStarted(this.jid);
                        Logger.debug(Logger.LoggerModule.MEETING, MeetingManager.class,
                                "CMR meeting started", null);
                    }
                } else {
                    meetingService.CMRMeetingJoined(this.jid);
                    Logger.debug(Logger.LoggerModule.MEETING, MeetingManager.class,
                            "CMR meeting joined", null);
                }
            } else if (TextUtils.equals(this.meetingKey, meetingKey)
                    && !joinUrlRequested) {
                Logger.debug(Logger.LoggerModule.MEETING, MeetingManager.class,
                        "handleScheduleMeeting", null);
                // Reached only when the reported meeting key matches the stored one and no join
                // URL has been requested yet. The first attendee is passed as both arguments, and
                // with no attendees nothing is requested.
                if (attendees != null && attendees.length > 0) {
                    requestJoinUrl(attendees[0], attendees[0]);
                }
            }
            // Any status 1 marks the user as in a meeting and any other value clears it, whether
            // or not this manager started the meeting.
            updateInMeetingStatus(true);
        } else {
            if (cmrStarted) {
                meetingService.CMRMeetingEnd(this.jid);
                cmrStarted = false;
                cmrStartSent = false;
            }
            updateInMeetingStatus(false);
        }
    }

    private void initMeetingStatus() {
        Logger.debug(Logger.LoggerModule.MEETING, MeetingManager.class,
                "initMeetingStatus", "init meeting status");
        queryRemoteMeetingStatus(MSG_INIT_MEETING);
    }

    /**
     * Each call creates a new HandlerThread; callers invoke it only while workerHandler is null.
     */
    private void startWorkerThread() {
        workerThread = new HandlerThread("MeetingService-RemoteWorker");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * True when at least one Activity can handle the intent; launchMeetingIntent uses it to choose
     * between launching and the install prompt.
     */
    private static boolean isIntentResolvable(Context context, Intent intent) {
        return !ComponentStateManager.queryIntentActivities(context.getPackageManager(), intent, 0)
                .isEmpty();
    }

    /**
     * Handles invitations whose tags are HTML-escaped. The greedy group spans from the first
     * opening tag to the last closing tag on one line, and "." does not cross line breaks, so tags
     * on different lines do not match. Returns true once a non-empty URL has been handed to
     * launchIntent.
     */
    private boolean tryOpenJoinUrl(Context context, String invitation) {
        Pattern p = Pattern.compile("&lt;JoinURL>(.*)&lt;/JoinURL>");
        Matcher m = p.matcher(invitation);
        if (m.find() && m.groupCount() > 0) {
            String joinUrl = m.group(1);
            if (!TextUtils.isEmpty(joinUrl)) {
                IntentUtils.launchIntent(context,
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse(joinUrl.replace("&amp;", "&"))));
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the info block first, then the first http(s) URL in the text. It returns true as soon
     * as a URI is found, even if the launch throws ActivityNotFoundException, so the caller's
     * later strategies do not run in that case. The info path casts context to Activity.
     */
    private boolean tryJoinWithJabberFormat(Context context, String invitation) {
        if (TextUtils.isEmpty(invitation)) {
            return false;
        }
        String uri = parseJoinInfo(invitation);
        if (!TextUtils.isEmpty(uri)) {
            // the query holds meeting passwords, keep it out of the log
            Logger.debug(Logger.LoggerModule.MEETING, MeetingManager.class,
                    "isJoinedWithJabberFormat", "uri is %s", Uri.parse(uri).buildUpon().clearQuery().build());
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uri.replace("&amp;", "&")));
            try {
                IntentUtils.startActivityForResultSafely((Activity) context, 1, intent);
            } catch (ActivityNotFoundException e) {
                Logger.error(Logger.LoggerModule.MEETING, MeetingManager.class,
                        "isJoinedWithJabberFormat", "%s \n %s", e.getMessage(), e.getStackTrace());
            }
            return true;
        }

        //try to find the join URL from the invitation
        Pattern p = Pattern.compile("(\\bhttps?://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])");
        Matcher m = p.matcher(invitation);
        if (m.find() && m.groupCount() > 0) {
            String joinUrl = m.group(1);
            Logger.debug(Logger.LoggerModule.MEETING, MeetingManager.class,
                    "isJoinedWithJabberFormat", "uri is %s", joinUrl);
            if (!TextUtils.isEmpty(joinUrl)) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(joinUrl.replace("&amp;", "&")));
                try {
                    IntentUtils.launchIntent(context, intent);
                } catch (ActivityNotFoundException e) {
                    Logger.error(Logger.LoggerModule.MEETING, MeetingManager.class,
                            "isJoinedWithJabberFormat", "%s \n %s", e.getMessage(), e.getStackTrace());
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Must be called before meetingCallback receives anything; until then, hosted starts, join URL
     * answers and CMR events are not handled here.
     */
    protected void registerMeetingCallback() {
        meetingService.registerMeetingCallback(meetingCallback);
    }

    /**
     * When the server supports meet-now, the result requires CMR availability, a conversation
     * wrapper and that wrapper's meet-now flag. Otherwise it requires CMR availability and a
     * participant list with more than one entry. Example without meet-now: two participants with
     * CMR available give true, and one participant gives false.
     */
    public static boolean canStartFromConversation(IMConversation imConversation) {
        boolean isCMREnabled = MeetingUtils.isCmrAvailable();
        if (JcfServiceManager.getInstance().getConversationServiceManager().getCapabilities().isMeetNowSupported()) {
            ConversationWrapper conversationDelegate = JcfServiceManager.getInstance().getConversationServiceManager().getConversationWrapper(
                    imConversation.getConversationInstance().getConversationId());
            if (conversationDelegate == null) return false;
            return isCMREnabled && conversationDelegate.isMeetNowEnabled();
        }
        boolean isOneToOne = imConversation.getConversationInstance().getAllParticipants() != null
                && imConversation.getConversationInstance().getAllParticipants().size() > 1;
        return isCMREnabled && isOneToOne;

    }

    /**
     * Opens the first http(s) URL in the invitation, with "&amp;" unescaped. Unlike joinMeeting,
     * it does not check that the client is installed, query status or bind. When no URL is found,
     * nothing happens.
     */
    public void joinConvergedMeeting(Context context, String invitation) {
        //try to find the join URL from the invitation
        Pattern p = Pattern.compile("(\\bhttps?://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])");
        Matcher m = p.matcher(invitation);
        if (m.find() && m.groupCount() > 0) {
            String joinUrl = m.group(1);
            Logger.debug(Logger.LoggerModule.MEETING, MeetingManager.class,
                    "joinConvergedMeeting", "uri is %s", joinUrl);
            if (!TextUtils.isEmpty(joinUrl)) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(joinUrl.replace("&amp;", "&")));
                try {
                    IntentUtils.launchIntent(context, intent);
                } catch (ActivityNotFoundException e) {
                    Logger.error(Logger.LoggerModule.MEETING, MeetingManager.class,
                            "isJoinedWithJabberFormat", "%s \n %s", e.getMessage(), e.getStackTrace());
                }
            }
        }
    }

    /**
     * Installation is detected by the application info lookup succeeding; NameNotFoundException is
     * logged as a warning and reported as false.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            ComponentStateManager.getApplicationInfo(packageManager, packageName);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(Logger.LoggerModule.MEETING, MeetingManager.class,
                    "isMeetingAppInstalled", "Meeting client is not installed!");
        }
        return false;
    }

    public static boolean isMeetingAppInstalled(Context context) {
        return isPackageInstalled(context, "com.cisco.webex.meetings");
    }


    /**
     * Compares the major part of versionName with 8: "8.2.1" gives 8 and true, while "7.9" gives 7
     * and false. A missing package, a null versionName or a non-numeric major part is logged and
     * reported as false.
     */
    private boolean isMeetingClientSupported() {
        try {
            PackageInfo packageInfo = ComponentStateManager.getPackageInfo(JabberApplication.getApplication().
                    getPackageManager(), "com.cisco.webex.meetings", 0);
            return Integer.parseInt(packageInfo.versionName.split("\\.")[0]) >= 8;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(Logger.LoggerModule.MEETING, MeetingManager.class,
                    "can not get meeting client version", null);
        } catch (Exception e) {
            Logger.error(Logger.LoggerModule.MEETING, MeetingManager.class,
                    "can not get meeting client version", null);
        }
        return false;
    }

    /**
     * Requires a conversation wrapper and at least one remote participant, then returns the
     * wrapper's start-conference flag.
     */
    public static boolean canJoinConversationMeeting(IMConversation imConversation) {
        ConversationWrapper conversationDelegate =
                JcfServiceManager.getInstance().getConversationServiceManager()
                        .getConversationWrapper(imConversation.getConversationInstance().getConversationId());
        if (conversationDelegate == null) {
            return false;
        }
        if (imConversation.getRemoteParticipants().isEmpty() ||
                imConversation.getRemoteParticipants() == null) {
            return false;
        }
        return conversationDelegate.isStartConferenceEnabled();
    }

    /**
     * Sends one meeting-invite command per attendee, then clears attendees so that a repeated join
     * URL callback sends nothing more. When isCmr is true (the converged path), the payload is the
     * bare join URL with an isConverged marker. Otherwise a resource template is filled: one for
     * siteFlag 1, and the other for any other value, which also takes meetingToken. The plain and
     * rich texts are the same for every recipient.
     */
    private void sendInvitations(String joinUrl, Boolean isCmr) {

        InstantMessageManager imManager = JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager();
        MeetingFeatureSet.MeetingAccountData data =
                JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().getMeetingAccount();

        String sender = JcfServiceManager.getInstance().getContactManager().getContactDelegate().getClientUser().getDisplayName();

        String text = JabberApplication.getApplication().getString(R.string.jabber_invitation_plain_text,
                sender, joinUrl);
        String richText = buildInvitationText(sender, joinUrl);
        String invitation;
        // A null attendees array is treated as empty, so no commands are sent.
        for (String address : attendees != null ? attendees : new String[0]) {
            String host = (hostInfo != null) ? hostInfo.first : "";
            String site = (hostInfo != null) ? hostInfo.second : "";
            if (isCmr) {
                invitation = "0 " + joinUrl + " <isConverged>1</isConverged>";
            } else if (data.siteFlag == 1) {
                invitation = JabberApplication.getApplication().getString(R.string.jabber_invitation_orion, meetingKey, joinUrl,
                        host, site, meetingKey, address, meetingPassword, "", address,
                        "true", "1", "true", data.siteR2Sec);
            } else {
                invitation = JabberApplication.getApplication().getString(R.string.jabber_invitation_train, meetingKey, joinUrl,
                        host, site, meetingKey, address, meetingPassword, "", address,
                        "true", "1", "false", data.siteR2Sec, meetingToken);
            }
            imManager.sendInstantMessageCommand(address, InstantMessageCommandCode.IMCMD_MEETING_INVITE,
                    invitation, richText, text);
        }

        attendees = null;
    }

    /**
     * Sends a single CMR invitation command to the group chat. The command payload is the literal
     * "Empty", and the readable texts put meetingName where sendInvitations puts the join URL.
     */
    private void sendCmrInvitation(String jId, String meetingName) {
        String sender = JcfServiceManager.getInstance().getContactManager().getContactDelegate().getClientUser().getDisplayName();
        String invitation = "Empty";
        String text = JabberApplication.getApplication().getString(R.string.jabber_invitation_plain_text,
                sender, meetingName);
        String richText = buildInvitationText(sender, meetingName);

        InstantMessageManager imManager = JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager();
        imManager.sendGroupChatInstantMessageCommand(jId, InstantMessageCommandCode.IMCMD_CMR_MEETING_INVITATION,
                invitation, richText, text);

    }


    /**
     * When some Activity can handle the intent, starts it for a result and then requests the
     * service bind so status updates follow; otherwise offers to install the app. context must be
     * an Activity for the cast.
     */
    private void launchMeetingIntent(Context context, Intent intent) {
        if (isIntentResolvable(context, intent)) {
            IntentUtils.startActivityForResultSafely((Activity) context,
                    1, intent);
            //try to bind remote service
            tryBindWbxIfNeeded();
        } else {
            showInstallAppDialog(context);
        }
    }

    /**
     * Scheduled launches add the group jid as the GROUPID extra. launchMeetingIntent then either
     * starts the client or shows the install prompt.
     */
    private void joinMeetingByUrl(Context context, String joinUrl, boolean isScheduled, String jid) {
        // the query holds passwords and tokens, keep it out of the log
        Logger.debug(Logger.LoggerModule.MEETING, MeetingManager.class,
                "joinMeetingByjoinUrl", "Joining meeting by %s", Uri.parse(joinUrl).buildUpon().clearQuery().build());
        Intent intent = createViewIntent();
        intent.setData(Uri.parse(joinUrl));
        if (isScheduled) {
            intent.putExtra("GROUPID", jid);
        }
        launchMeetingIntent(context, intent);
    }

    /**
     * Copies the attendee ids into a StringVector and starts the instant meeting on the configured
     * server; the hosted flow then continues in meetingCallback.onMeetingStarted.
     */
    private void startOneToOneMeeting(String[] uuids) {
        final StringVector users = new StringVector();
        for (String uuid : uuids) {
            users.add(uuid);
        }
        String address = JcfServiceManager.getInstance().getConfigManager().getMeetingConfigDelegate().getServerAddress();
        Logger.info(Logger.LoggerModule.MEETING, MeetingManager.class,
                "startInstantMeeting", "starting a one to one meeting, meeting server address: %s",
                address);
        meetingService.startInstantMeeting(address, users);
    }

    /**
     * Last fallback, for raw unescaped JoinURL tags, using the same greedy single-line match as
     * tryOpenJoinUrl. Nothing happens when no non-empty URL is found.
     */
    private void joinByJoinUrlTag(Context context, String invitation) {
        Pattern p = Pattern.compile("<JoinURL>(.*)</JoinURL>");
        Matcher m = p.matcher(invitation);
        if (m.find() && m.groupCount() > 0) {
            String joinUrl = m.group(1);
            if (!TextUtils.isEmpty(joinUrl)) {
                IntentUtils.launchIntent(context,
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse(joinUrl.replace("&amp;", "&"))));
            }
        }
    }

    /**
     * Decides whether a queued start or join goes ahead. No Activity gives false, and no response
     * (service not connected or query failed) gives true. responseType 1 gives false. A meeting
     * already in progress shows a dialog, sets presence and gives false; anything else gives true.
     */
    private boolean shouldLaunchMeeting(Activity activity, WBXInfoResponse response) {
        Logger.debug(Logger.LoggerModule.MEETING, ServiceConnection.class,
                "needLaunchWBXMeeting", "response:" + response);
        if (activity == null) {
            return false;
        }
        if (response == null) {
            // no response from Meeting Client, launch it.
            return true;
        }
        if (response.responseType == 1) {
            return false;
        }
        // inMeeting is read only when meetingInfo is present; missing info counts as not in a
        // meeting.
        int status = response.meetingInfo != null ? response.meetingInfo.inMeeting : 0;
        if (status == 1) {
            // The dialogs are touched only for an Activity that is still active, but presence is
            // updated either way.
            if (!activity.isFinishing()) {
                showAlreadyInMeetingDialog(activity, true);
                dismissLaunchDialog();
            }
            updateInMeetingStatus(true);
            return false;
        }

        return true;
    }

    private void showAlreadyInMeetingDialog(Context context, boolean start) {
        DialogUtils.showMessage(context,
                context.getString(start ? R.string.webexmeeting_start_failed_already_in_meeting_title
                        : R.string.webexmeeting_join_failed_already_in_meeting_title),
                context.getString(start ? R.string.webexmeeting_start_failed_already_in_meeting_message
                        : R.string.webexmeeting_join_failed_already_in_meeting_message));
    }

    /**
     * Makes the same checks as shouldLaunchMeeting without any UI: true only for a non-null
     * response that is not type 1 and reports inMeeting 1.
     */
    private boolean isMeetingInProgress(WBXInfoResponse response) {
        if (response == null) {
            return false;
        }
        if (response.responseType == 1) {
            return false;
        }
        int status = response.meetingInfo != null ? response.meetingInfo.inMeeting : 0;
        if (status == 1) {
            return true;
        }
        return false;
    }

    /**
     * The query must run off the calling thread because it makes a binder call. The what code
     * travels with it, so MeetingHandler knows which flow to continue.
     */
    private void queryRemoteMeetingStatus(final int what) {
        Runnable queryTask = new Runnable() {
            @Override
            public void run() {
                sendMeetingStatus(what);
            }
        };

        Logger.debug(Logger.LoggerModule.MEETING, MeetingManager.class, "queryRemoteMeetingStatus",
                "service binded:" + serviceBound + " msg:" + what);
        postQueryTask(queryTask);
    }

    /**
     * quit ends the looper without running the tasks still queued. The fields are cleared so the
     * next post creates a new thread.
     */
    private void stopWorkerThread() {
        if (workerThread != null) {
            workerThread.quit();
            workerThread = null;
            workerHandler = null;
        }
    }

    /**
     * Starts the worker thread on demand. Tasks posted to it run one at a time, in order.
     */
    private void postQueryTask(Runnable task) {
        if (workerHandler == null) {
            startWorkerThread();
        }
        Logger.debug(Logger.LoggerModule.MEETING, MeetingManager.class,
                "runQueryTask", "has init meeting message");
        workerHandler.post(task);
    }

    private void postRegisterTask() {
        Runnable regTask = new Runnable() {
            @Override
            public void run() {
                registerWbxCallback();
            }
        };
        if (workerHandler == null) {
            startWorkerThread();
        }
        Logger.debug(Logger.LoggerModule.MEETING, MeetingManager.class,
                "runRegTask", "has init meeting message");
        workerHandler.post(regTask);
    }

    /**
     * Static so callers can prompt without a manager; tapping OK opens the store page for the
     * meeting client package.
     */
    public static void showInstallAppDialog(final Context context) {
        Logger.info(Logger.LoggerModule.MEETING, MeetingManager.class,
                "showAppInstallDialog", "To install Meeting app!");
        Resources res = context.getResources();
        DialogUtils.showIconOkDialog(context,
                res.getString(R.string.meeting_installapp_title),
                res.getString(R.string.meeting_installapp_message),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IntentUtils.openPlayStore(context, "com.cisco.webex.meetings");
                    }
                });
    }

    /**
     * Holds the Activity and conversation weakly and queues MSG_START_CMR_MEETING, whose result
     * decides in startCmrAfterQuery whether to escalate. The bind is requested before the query,
     * but the query can run before the connection exists; it then reports no response, and the
     * flow continues.
     */
    public void startCmrMeeting(Activity activity, ConversationWrapper conversationDelegate) {
        Logger.info(Logger.LoggerModule.MEETING, MeetingManager.class,
                "startCmrMeeting", "Going to start a cmr meeting...callback: " + listener);
        if (activity == null) return;
        if (isPackageInstalled(activity, "com.cisco.webex.meetings")) {
            ensureWbxInfoService();
            activityRef = new WeakReference<>(activity);
            conversationRef = new WeakReference<>(conversationDelegate);
            queryRemoteMeetingStatus(MSG_START_CMR_MEETING);
        } else {
            showInstallAppDialog(activity);
        }
    }

    /**
     * The launch dialog shown here is dismissed on a query error, an existing meeting, a meeting
     * error or when the hosted meeting opens. attendees are kept until sendInvitations consumes
     * them.
     */
    public void startMeeting(Activity activity, String... attendees) {
        Logger.info(Logger.LoggerModule.MEETING, MeetingManager.class,
                "startMeeting", "Going to start a one-one meeting...");
        if (activity == null) return;
        if (isPackageInstalled(activity, "com.cisco.webex.meetings")) {
            ensureWbxInfoService();
            activityRef = new WeakReference<>(activity);
            this.attendees = attendees;
            showLaunchDialog(activity);
            queryRemoteMeetingStatus(MSG_START_MEETING);
        } else {
            showInstallAppDialog(activity);
        }
    }

    public void setListener(LaunchListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    /**
     * Only requests the bind; it returns without waiting for the connection.
     */
    public void bindIfNeeded(Context context) {
        //bind to remote service
        ensureWbxInfoService();
    }

    /**
     * activity must be non-null because the package check uses it. The invitation is stored and
     * parsed only once the status query comes back as MSG_JOIN_MEETING.
     */
    public void joinMeeting(Activity activity, String invitation) {
        // the invitation holds the meeting password, keep it out of the log
        Logger.debug(Logger.LoggerModule.MEETING, MeetingManager.class,
                "join meeting", null);
        if (isPackageInstalled(activity, "com.cisco.webex.meetings")) {
            ensureWbxInfoService();
            activityRef = new WeakReference<>(activity);
            this.invitation = invitation;
            queryRemoteMeetingStatus(MSG_JOIN_MEETING);

        } else {
            showInstallAppDialog(activity);
        }
    }

    /**
     * Cleanup order is the receivers first, then the callback and service bind, then the worker
     * thread.
     */
    public void release(Context context) {
        unregisterReceivers(context);
        unbindWbxService();
        stopWorkerThread();
    }

    /**
     * Called with the Activity once a start or join has been handed off to the next step.
     */
    public interface LaunchListener {
        void onLaunch(Context context);
    }

    /**
     * Runs the follow-up on its Looper after each worker-thread query or remote callback. Because
     * of the weak references, messages that arrive after the manager or service is gone are
     * ignored.
     */
    private static class MeetingHandler extends Handler {

        private WeakReference<MeetingService> serviceRef;
        private WeakReference<MeetingManager> managerRef;

        MeetingHandler(WeakReference<MeetingService> serviceRef, WeakReference<MeetingManager> managerRef) {
            this.serviceRef = serviceRef;
            this.managerRef = managerRef;
        }

        @Override
        public void handleMessage(Message msg) {
            MeetingManager manager = managerRef.get();
            switch (msg.what) {
                case MSG_MEETING_END:
                    Logger.debug(Logger.LoggerModule.MEETING, ServiceConnection.class,
                            "meeting handleMessage: meeting end", null);
                    MeetingService service = serviceRef.get();
                    if (service != null) {
                        service.CMRMeetingEnd((String) msg.obj);
                    }
                    break;

                case MSG_MEETING_STATUS:
                    if (manager == null) {
                        break;
                    }
                    WBXInfoResponse.MeetingInfo meetingInfo = (WBXInfoResponse.MeetingInfo) msg.obj;
                    // A null meeting info stops here; otherwise the group id, meeting key and
                    // in-meeting flag go to handleScheduleStatus.
                    if (meetingInfo == null) {
                        break;
                    }
                    manager.handleScheduleStatus(meetingInfo.jabberGroupId,
                            meetingInfo.meetingKey, meetingInfo.inMeeting);
                    break;

                case MSG_INIT_MEETING:
                    Logger.debug(Logger.LoggerModule.MEETING, ServiceConnection.class,
                            "meeting handleMessage:begin update init meeting status", null);
                    if (manager == null) {
                        break;
                    }
                    WBXInfoResponse response = (WBXInfoResponse) msg.obj;
                    // The initial query after connecting only syncs presence; it never launches
                    // anything.
                    boolean inmeeting = manager.isMeetingInProgress(response);
                    updateInMeetingStatus(inmeeting);
                    // A non-zero errorNumber from the initial query closes any launch dialog still
                    // showing, provided an Activity is stored.
                    if ((response != null) && (response.errorNumber != 0)) {
                        Activity activity = manager.getActivity();
                        if (activity != null) {
                            manager.dismissLaunchDialog();
                        }
                    }
                    break;
                case MSG_START_MEETING:
                    Logger.debug(Logger.LoggerModule.MEETING, ServiceConnection.class,
                            "meeting handleMessage:MSG_START_MEETING", null);
                    if (manager == null) {
                        break;
                    }
                    Activity activity = manager.getActivity();
                    if (activity == null) {
                        break;
                    }
                    WBXInfoResponse queryResp = (WBXInfoResponse) msg.obj;
                    // A query error ends the start flow after closing the launch dialog, whereas a
                    // null response continues to shouldLaunchMeeting.
                    if ((queryResp != null) && (queryResp.errorNumber != 0)) {
                        manager.dismissLaunchDialog();
                        break;
                    }
                    if (manager.shouldLaunchMeeting(activity, (WBXInfoResponse) msg.obj)) {
                        manager.startInstantAfterQuery(activity);
                    }
                    break;
                case MSG_JOIN_MEETING:
                    if (manager == null) {
                        break;
                    }
                    // No separate null check is needed here, because shouldLaunchMeeting returns
                    // false for a missing Activity.
                    activity = manager.getActivity();
                    Logger.debug(Logger.LoggerModule.MEETING, ServiceConnection.class,
                            "handle join meeting:", "activity:" + activity + " service:" + manager);

                    if (manager.shouldLaunchMeeting(activity, (WBXInfoResponse) msg.obj)) {
                        manager.handleJoinAfterQuery(activity);
                    }
                    break;

                case MSG_START_CMR_MEETING:
                    Logger.debug(Logger.LoggerModule.MEETING, ServiceConnection.class,
                            "meeting handleMessage:CMR Meeting", null);
                    if (manager == null) {
                        break;
                    }
                    activity = manager.getActivity();
                    if (manager.shouldLaunchMeeting(activity, (WBXInfoResponse) msg.obj)) {
                        manager.startCmrAfterQuery(activity);
                    }
                    break;
            }
        }
    }
}
