package conversation

/**
 * Immutable holder that wraps a single message id string.
 */
class MessageIdHolder(val messageId: String)
