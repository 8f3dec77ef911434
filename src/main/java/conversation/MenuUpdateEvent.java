package conversation;

/**
 * Posted when the notification settings shown in the menu change (mute and notification options).
 */
public final class MenuUpdateEvent {
}
