package com.cisco.jabber.telephony.call.participants;

import android.text.TextUtils;

import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipant;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.Logger.LoggerModule;

public class LobbyParticipantData extends ParticipantData {
    public LobbyParticipantData(TelephonyConversationParticipant participant) {
        super(participant);
    }

    public static LobbyParticipantData createLobbyParticipant(TelephonyConversationParticipant participant) {
        LobbyParticipantData participantData = new LobbyParticipantData(participant);
        Logger.log(LoggerModule.TELEPHONY, ParticipantData.class, "createLobbyParticipant", participantData.toString());
        return participantData;
    } // createLobbyParticipant

    @Override
    public int getType() {
        return ParticipantAdapter.ViewType.LOBBY;
    } // getType

    @Override
    public void initSortName() {
        // the leading character groups the entries: local, host, named, unknown
        if (isLocalParticipant) {
            sortName = String.valueOf('\u0002');
        } else {
            if (isHostRole()) {
                sortName = "\u0003" + JabberUtils.translateForLocale(displayName);
            } else if (!TextUtils.isEmpty(displayName)) {
                sortName = "\u0004" + JabberUtils.translateForLocale(displayName);
            } else if (!TextUtils.isEmpty(mediaNumber)) {
                sortName = "\u0004" + mediaNumber;
            } else {
                sortName = String.valueOf('\u0005');
            }
        }
        sortName = sortName + '\0' + Math.random();
        Logger.log(LoggerModule.TELEPHONY, this, "initSortName", toString());
    }
} // class LobbyParticipantData
