/*
 * Callbacks for a voicemail being marked read or deleted.
 */
package app.voicemail.audio;

import com.cisco.jabber.jcf.voicemailservicemodule.Voicemail;

public interface VoicemailListener {
    void onVoicemailRead(Voicemail voicemail);
    void onVoicemailDeleted(Voicemail voicemail);
}
