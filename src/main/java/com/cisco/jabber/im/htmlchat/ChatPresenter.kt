package com.cisco.jabber.im.htmlchat

/**
 * Posted when the list of pending invitations changes; count is how many it now holds.
 */
class ChatPresenter(val count: Int)
