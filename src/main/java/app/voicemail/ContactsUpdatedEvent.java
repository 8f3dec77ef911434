package app.voicemail;

/**
 * Posted when the voicemail contact search has replaced its results.
 */
public class ContactsUpdatedEvent {
}
