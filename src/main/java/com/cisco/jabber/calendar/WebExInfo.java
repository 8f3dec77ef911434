/*
 * A plain mutable holder of parsed join details: string fields for names, links and codes, a
 * numeric meeting number and two flags.
 */
package com.cisco.jabber.calendar;

/**
 * The meeting details found in a calendar invitation's text: how to join, and with what number,
 * password and host code.
 */
public class WebExInfo {
    public String confName;
    public String meetingUrl;
    public String domainName;
    public String cmrUrl;
    public String hostCode;
    public String password;
    public long meetingNumber;
    public boolean requestPassword;
    public boolean isPersonalMeetingRoom;
}
