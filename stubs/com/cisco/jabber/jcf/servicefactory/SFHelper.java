// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.servicefactory;

import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryService;
import com.cisco.jabber.jcf.configservicemodule.ConfigService;
import com.cisco.jabber.jcf.contactservicemodule.ContactService;
import com.cisco.jabber.jcf.conversationservicemodule.ConversationService;
import com.cisco.jabber.jcf.diagnosticservicemodule.DiagnosticService;
import com.cisco.jabber.jcf.impresenceservicesmodule.EcmService;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversationService;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceService;
import com.cisco.jabber.jcf.loggerservicemodule.LoggerService;
import com.cisco.jabber.jcf.mediadeviceservicemodule.MediaDeviceService;
import com.cisco.jabber.jcf.meetingservicemodule.MeetingService;
import com.cisco.jabber.jcf.systemmonitorservicemodule.SystemMonitorService;
import com.cisco.jabber.jcf.systemservicemodule.BrowserListener;
import com.cisco.jabber.jcf.systemservicemodule.InvalidCertificateCallbackResponse;
import com.cisco.jabber.jcf.systemservicemodule.NavigationResult;
import com.cisco.jabber.jcf.systemservicemodule.SystemService;
import com.cisco.jabber.jcf.telemetryservicemodule.TelemetryService;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyMediaType;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyService;
import com.cisco.jabber.jcf.textprocessormodule.TextProcessor;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hands out the one instance of each service, made on first use, plus the helpers that take or give
 * secrets as byte arrays.
 */
public final class SFHelper {
    private static SystemService systemService;
    private static ConfigService configService;
    private static ContactService contactService;
    private static InstantMessageConversationService imConversationService;
    private static PresenceService presenceService;
    private static EcmService ecmService;
    private static ConversationService conversationService;
    private static CommunicationHistoryService communicationHistoryService;
    private static MeetingService meetingService;
    private static TelephonyService telephonyService;
    private static MediaDeviceService mediaDeviceService;
    private static VoicemailService voicemailService;
    private static DiagnosticService diagnosticService;
    private static LoggerService loggerService;
    private static TelemetryService telemetryService;
    private static SystemMonitorService systemMonitorService;
    private static TextProcessor textProcessor;

    private static BrowserListener browserListener;
    private static AndroidContactAvatorManagerCallback contactAvatarCallback;
    private static final List<InvalidCertificateCallbackResponse> invalidCertificateResponses = new ArrayList<>();

    private SFHelper() {
    }

    public static synchronized SystemService getSystemService() {
        if (systemService == null) {
            systemService = new SystemService();
        }
        return systemService;
    }

    public static synchronized ConfigService getConfigService() {
        if (configService == null) {
            configService = new ConfigService();
        }
        return configService;
    }

    public static synchronized ContactService getContactService() {
        if (contactService == null) {
            contactService = new ContactService();
        }
        return contactService;
    }

    public static synchronized InstantMessageConversationService getIMConversationService() {
        if (imConversationService == null) {
            imConversationService = new InstantMessageConversationService();
        }
        return imConversationService;
    }

    public static synchronized PresenceService getPresenceService() {
        if (presenceService == null) {
            presenceService = new PresenceService();
        }
        return presenceService;
    }

    public static synchronized EcmService getEcmService() {
        if (ecmService == null) {
            ecmService = new EcmService();
        }
        return ecmService;
    }

    public static synchronized ConversationService getConversationService() {
        if (conversationService == null) {
            conversationService = new ConversationService();
        }
        return conversationService;
    }

    public static synchronized CommunicationHistoryService getCommunicationHistoryService() {
        if (communicationHistoryService == null) {
            communicationHistoryService = new CommunicationHistoryService();
        }
        return communicationHistoryService;
    }

    public static synchronized MeetingService getMeetingService() {
        if (meetingService == null) {
            meetingService = new MeetingService();
        }
        return meetingService;
    }

    public static synchronized TelephonyService getTelephonyService() {
        if (telephonyService == null) {
            telephonyService = new TelephonyService();
        }
        return telephonyService;
    }

    public static synchronized MediaDeviceService getMediaDeviceService() {
        if (mediaDeviceService == null) {
            mediaDeviceService = new MediaDeviceService();
        }
        return mediaDeviceService;
    }

    public static synchronized VoicemailService getVoicemailService() {
        if (voicemailService == null) {
            voicemailService = new VoicemailService();
        }
        return voicemailService;
    }

    public static synchronized DiagnosticService getDiagnosticService() {
        if (diagnosticService == null) {
            diagnosticService = new DiagnosticService();
        }
        return diagnosticService;
    }

    public static synchronized LoggerService getLoggerService() {
        if (loggerService == null) {
            loggerService = new LoggerService();
        }
        return loggerService;
    }

    public static synchronized TelemetryService getTelemetryService() {
        if (telemetryService == null) {
            telemetryService = new TelemetryService();
        }
        return telemetryService;
    }

    public static synchronized SystemMonitorService getSystemMonitorService() {
        if (systemMonitorService == null) {
            systemMonitorService = new SystemMonitorService();
        }
        return systemMonitorService;
    }

    public static synchronized TextProcessor getTextProcessor() {
        if (textProcessor == null) {
            textProcessor = new TextProcessor();
        }
        return textProcessor;
    }

    /**
     * Stores user name and password (the first length bytes) for an authenticator. The array is
     * copied, so the caller may wipe it afterwards.
     */
    public static void SecureUpdateCredentials(String username, byte[] password, int length, long authenticatorId,
            boolean rememberMe, boolean verified) {
        byte[] secret = copy(password, length);
        getSystemService().updateCredentials(username, secret, authenticatorId, rememberMe, verified);
        Arrays.fill(secret, (byte) 0);
    }

    /**
     * A copy of the stored password; empty when none is stored.
     */
    public static byte[] getSecurePasswordFromCredentials(int authenticatorId) {
        return getSystemService().GetCredentialsForService(authenticatorId).getPasswordCopy();
    }

    /**
     * A copy of the token the server issued for this authenticator, or null.
     */
    public static byte[] getSecureOAuthTokenFromCredentials(int authenticatorId) {
        return getSystemService().GetCredentialsForService(authenticatorId).getOAuthTokenCopy();
    }

    public static synchronized void setBrowserListener(BrowserListener listener) {
        browserListener = listener;
    }

    public static synchronized BrowserListener getBrowserListener() {
        return browserListener;
    }

    /**
     * Hands a page result of the single sign-on browser to the registered listener; nothing happens
     * without one.
     */
    public static void secureOnNavigationCompleted(NavigationResult result, byte[] url, int urlLength, byte[] html,
            int htmlLength) {
        BrowserListener listener = getBrowserListener();
        if (listener == null) {
            return;
        }
        listener.OnNavigationCompleted(result, text(url, urlLength), text(html, htmlLength));
    }

    /**
     * Responses wait here, in arrival order, until the user answers; removing one moves the later
     * ones down by one.
     */
    public static synchronized void addInvalidCertficateCallbackResponse(InvalidCertificateCallbackResponse response) {
        invalidCertificateResponses.add(response);
    }

    public static synchronized InvalidCertificateCallbackResponse getInvalidCertficateCallbackResponse(int index) {
        return index >= 0 && index < invalidCertificateResponses.size() ? invalidCertificateResponses.get(index) : null;
    }

    public static synchronized void removeInvalidCertficateCallbackResponse(InvalidCertificateCallbackResponse response) {
        invalidCertificateResponses.remove(response);
    }

    /**
     * Dials the number (the first length bytes, UTF-8) through the telephony service.
     */
    public static void startConversation(byte[] number, int length, TelephonyMediaType mediaType) {
        getTelephonyService().startConversation(text(number, length), mediaType);
    }

    public static void setMeetingActiveSite(String siteUrl, String userName, byte[] password, int length) {
        byte[] secret = copy(password, length);
        getMeetingService().setActiveSite(siteUrl, userName, secret);
        Arrays.fill(secret, (byte) 0);
    }

    public static void setMeetingActiveAccount(String siteUrl, String userName, byte[] token, int length) {
        byte[] secret = copy(token, length);
        getMeetingService().setActiveAccount(siteUrl, userName, secret);
        Arrays.fill(secret, (byte) 0);
    }

    public static synchronized void setContactAvatarCallback(AndroidContactAvatorManagerCallback callback) {
        contactAvatarCallback = callback;
    }

    public static synchronized AndroidContactAvatorManagerCallback getContactAvatarCallback() {
        return contactAvatarCallback;
    }

    /**
     * The client's periodic tick on the main thread. The stand-in does all its work on the calling
     * thread, so there is nothing queued to run here.
     */
    public static void heartBeat() {
    }

    /**
     * Sets up the framework's network helpers; the stand-in uses the JVM's own, which need no setup.
     */
    public static void initNetUtilsGlobal() {
    }

    private static byte[] copy(byte[] bytes, int length) {
        if (bytes == null) {
            return new byte[0];
        }
        return Arrays.copyOf(bytes, Math.max(0, Math.min(length, bytes.length)));
    }

    private static String text(byte[] bytes, int length) {
        byte[] part = copy(bytes, length);
        String value = new String(part, StandardCharsets.UTF_8);
        Arrays.fill(part, (byte) 0);
        return value;
    }
}
