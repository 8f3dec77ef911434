package telephony;

import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipantObserver;
import com.cisco.jabber.utils.Logger;

/**
 * Observer for per-participant events. Each handler with a body only writes a trace line tagged
 * with its callback name. No participant data is read or stored.
 */
public class ConversationParticipantObserver extends TelephonyConversationParticipantObserver {

    @Override
    public void OnGuidChanged() {
        Logger.a(Logger.LoggerModule.TELEPHONY, this, "OnGuidChanged", null);
    }

    @Override
    public void OnAutoDialChanged() {
        Logger.a(Logger.LoggerModule.TELEPHONY, this, "OnAutoDialChanged", null);
    }

    @Override
    public void OnInConsultConversationChanged() {
        Logger.a(Logger.LoggerModule.TELEPHONY, this, "OnInConsultConversationChanged", null);
    }

    @Override
    public void OnIsLocalParticipantChanged() {
        Logger.a(Logger.LoggerModule.TELEPHONY, this, "OnIsLocalParticipantChanged", null);
    }

    @Override
    public void OnParticipantIdChanged() {
        Logger.a(Logger.LoggerModule.TELEPHONY, this, "OnParticipantIdChanged", null);
    }

    /**
     * Empty, so participant capability changes leave no trace line, unlike every other handler in
     * this class.
     */
    @Override
    public void OnCapabilitiesChanged() {

    }

    @Override
    public void OnInfoChanged() {
        Logger.a(Logger.LoggerModule.TELEPHONY, this, "OnInfoChanged", null);
    }

    @Override
    public void OnSipUriChanged() {
        Logger.a(Logger.LoggerModule.TELEPHONY, this, "OnSipUriChanged", null);
    }

    @Override
    public void OnVoiceMediaStateChanged() {
        Logger.a(Logger.LoggerModule.TELEPHONY, this, "OnVoiceMediaStateChanged", null);
    }

    @Override
    public void OnVoiceMediaNumberChanged() {
        Logger.a(Logger.LoggerModule.TELEPHONY, this, "OnVoiceMediaNumberChanged", null);
    }

    @Override
    public void OnCallbackNumberChanged() {
        Logger.a(Logger.LoggerModule.TELEPHONY, this, "OnCallbackNumberChanged", null);
    }

    @Override
    public void OnTranslatedNumberChanged() {
        Logger.a(Logger.LoggerModule.TELEPHONY, this, "OnTranslatedNumberChanged", null);
    }

    @Override
    public void OnVoiceMediaPhoneTypeChanged() {
        Logger.a(Logger.LoggerModule.TELEPHONY, this, "OnVoiceMediaPhoneTypeChanged", null);
    }
}
