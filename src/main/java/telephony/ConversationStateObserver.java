package telephony;

/**
 * Follows one call for the telephony controller. The callbacks a subclass does not override are
 * only logged.
 */
public class ConversationStateObserver extends TelephonyConversationLogger {
}
