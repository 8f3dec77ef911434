/*
 * Immutable result holding an exhausted flag and two message IDs.
 */
package com.cisco.jabber.service.im

class MessageCheckResult(
    val exhausted: Boolean,
    val forwardCheckMsgId: String,
    val backwardCheckMsgId: String)
