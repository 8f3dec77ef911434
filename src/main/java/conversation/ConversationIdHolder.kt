/*
 * Immutable holder that wraps a single conversationUri string value.
 */
package conversation

class ConversationIdHolder(val conversationUri: String)
