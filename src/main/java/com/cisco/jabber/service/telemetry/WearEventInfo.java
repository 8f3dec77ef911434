/*
 * Immutable record of one watch action: public final fields set once in the constructor, with
 * eventType naming which call or message action it was.
 */
package com.cisco.jabber.service.telemetry;

/**
 * One action taken on a paired watch, posted on the event bus for telemetry. The watch id and
 * model are null when unknown.
 */
public class WearEventInfo {
    public enum WearEvent {
        MAKE_CALL,
        ANSWER_CALL,
        DECLINE_CALL,
        RESUME_CALL,
        END_CALL,
        PLAY_VM,
        REPLY_MESSAGE
    }

    public final String wearId;
    public final String wearModel;
    public final WearEvent eventType;

    /**
     * No argument is checked, so eventType may be null as well.
     */
    public WearEventInfo(String wearId, String wearModel, WearEvent eventType) {
        this.wearId = wearId;
        this.wearModel = wearModel;
        this.eventType = eventType;
    }
}
