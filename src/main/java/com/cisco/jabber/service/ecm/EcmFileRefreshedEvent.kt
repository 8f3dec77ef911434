/*
 * Event identifying a refreshed file; EcmBrowserFragment reloads when all three ids match.
 */
package com.cisco.jabber.service.ecm

class EcmFileRefreshedEvent(val conversationId: String, val messageId: String, val fileId: String)
