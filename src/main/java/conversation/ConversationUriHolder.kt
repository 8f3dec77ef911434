/*
 * Immutable holder that wraps a single conversationUri string value.
 */
package conversation

class ConversationUriHolder(val conversationUri: String)
