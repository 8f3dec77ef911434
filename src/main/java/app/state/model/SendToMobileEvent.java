package app.state.model;

/**
 * Posted when the user has moved the current call to the mobile phone.
 */
public class SendToMobileEvent {
}
