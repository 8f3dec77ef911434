/*
 * Fields only, no constructor: strings start null, the count at 0 and both flags false.
 */
package com.cisco.im.watchlib.data;

/**
 * One conversation in the watch's chat list.
 */
public class WatchChatListInfo {
    public String uri;
    public String lastMsg;
    public String displayName;
    public int unreadMessageCount;
    public String identity;
    public boolean isGroupChat;
    public boolean hasCallAction;
}
