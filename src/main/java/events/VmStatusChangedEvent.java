package events;

/**
 * Posted on the default bus when the voicemail list or a voicemail's state changes, so the
 * voicemail screens reload.
 */
public class VmStatusChangedEvent {
}
