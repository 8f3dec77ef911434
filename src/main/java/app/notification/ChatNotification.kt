/*
 * Holds one conversation's notification state: its title, its avatar and a rolling list of at most
 * five messages, oldest first. addMessage and removeMessage maintain the list, and the two text
 * methods render it for display.
 */
package app.notification

import android.graphics.Bitmap

class ChatNotification(
    val conversationUri: String,
    var conversationTitle: String,
    var avatar: Bitmap?,
    val type: Int,
    val unread: Boolean
)
{
    /**
     * Computed once at construction from a read-only URI; equal URIs give equal values, but
     * different URIs can share one.
     */
    val uriHash = conversationUri.hashCode()
    val messages = ArrayList<ChatNotificationMessage>()

    companion object

    fun addMessage(id: String, text: String)
    {
        messages.add(ChatNotificationMessage(id, text))
        // Only one message is added per call, so this check keeps the newest five.
        if (messages.size > 5) {
            messages.removeAt(0) // Keep 5 latest messages
        }
    }

    fun getMessagesText(): String  // Returns all messages text, one per line
    {
        // The last line also ends with a newline, and no messages gives an empty string.
        var text = ""
        for (message in messages) {
            text += message.text + "\n"
        }
        return text
    }

    fun getMessageTexts(): List<String> // Returns the text of each message
    {
        // Builds a new list on each call, so a caller can change it without touching messages.
        val list = ArrayList<String>()
        for (message in messages) {
            list.add(message.text)
        }
        return list
    }

    fun removeMessage(id: String)
    {
        // Removes only the first match, since addMessage accepts duplicate ids.
        val idx = messages.indexOfFirst { it.id == id }
        if (idx >= 0) {
            messages.removeAt(idx)
        }
    }
}
