/*
 * Holds one message's conversation, time, sender, type and text. The text alone is private with
 * only a getter, so it stays as the constructor set it.
 */
package com.cisco.im.watchlib.data;

/**
 * One chat message, shown on the watch or sent from it as a reply.
 */
public class WatchIMMsg {
    public String conversaionURI;
    public long timestamp;
    public String sender;
    public int type;
    private String msgText;

    public WatchIMMsg(String conversaionURI, long timestamp, String sender, int type, String msgText) {
        this.conversaionURI = conversaionURI;
        this.timestamp = timestamp;
        this.sender = sender;
        this.type = type;
        this.msgText = msgText;
    }

    public String getMsgText() {
        return msgText;
    }
}
