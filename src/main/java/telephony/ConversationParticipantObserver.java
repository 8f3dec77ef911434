/*
 * Listens for changes to a conversation participant's properties and records each one in the
 * telephony debug log. Every handler except the one for capabilities makes the same Logger.debug
 * call, passing this instance, the handler's own name as a literal and a null message. The log
 * therefore shows which property changed but not its new value. No state is kept and nothing else
 * happens, so handlers may arrive in any order.
 */
package telephony;

import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipantObserver;
import com.cisco.jabber.utils.Logger;

public class ConversationParticipantObserver extends TelephonyConversationParticipantObserver {

    /**
     * The method name is written as a string literal, so renaming a handler without also editing
     * its string leaves the log showing the old name.
     */
    @Override
    public void OnGuidChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnGuidChanged", null);
    }

    @Override
    public void OnAutoDialChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnAutoDialChanged", null);
    }

    @Override
    public void OnInConsultConversationChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnInConsultConversationChanged", null);
    }

    @Override
    public void OnIsLocalParticipantChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnIsLocalParticipantChanged", null);
    }

    @Override
    public void OnParticipantIdChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnParticipantIdChanged", null);
    }

    /**
     * Empty body: a change of capabilities produces no log entry.
     */
    @Override
    public void OnCapabilitiesChanged() {

    }

    @Override
    public void OnInfoChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnInfoChanged", null);
    }

    @Override
    public void OnSipUriChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnSipUriChanged", null);
    }

    @Override
    public void OnVoiceMediaStateChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnVoiceMediaStateChanged", null);
    }

    @Override
    public void OnVoiceMediaNumberChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnVoiceMediaNumberChanged", null);
    }

    @Override
    public void OnCallbackNumberChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnCallbackNumberChanged", null);
    }

    @Override
    public void OnTranslatedNumberChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnTranslatedNumberChanged", null);
    }

    @Override
    public void OnVoiceMediaPhoneTypeChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnVoiceMediaPhoneTypeChanged", null);
    }
}
