package conversation

/**
 * Immutable holder whose only property is one conversationUri string.
 */
class ConversationUrlHolder(val conversationUri: String)
