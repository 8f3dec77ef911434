package app.notification

/**
 * One message shown in a chat notification: the message id (to remove it again) and its text.
 */
data class ChatNotificationMessage(val id: String, val text: String)
