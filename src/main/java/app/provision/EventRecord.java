/*
 * Holds one account or login event as plain public fields: user, server, flags, status and a
 * SecureBytes password. create fills the login fields, and toString gives a comma-joined summary
 * that leaves out the password, server and the secure, verified and provisionType fields.
 */
package app.provision;

import app.security.SecureBytes;

public class EventRecord
{
    public String username = "";
    public String subtitle = "";
    public long authenticatorId;
    public int status;
    /**
     * Held as SecureBytes rather than a String and never written by toString.
     */
    public SecureBytes password;
    public String detail = "";
    public boolean rememberMe;
    public boolean verified;
    public boolean secure;
    public String server = "";
    public int provisionType;

    public EventRecord()
    {
    }

    /**
     * subtitle, detail and status keep their defaults, and value is stored as rememberMe.
     */
    public static EventRecord create(String username, SecureBytes password, long authenticatorId, boolean value)
    {
        EventRecord eventRecord = new EventRecord();
        eventRecord.authenticatorId = authenticatorId;
        eventRecord.password = password;
        eventRecord.rememberMe = value;
        eventRecord.username = username;
        // Sets the same value the field already has by default, so a created record always starts
        // unverified.
        eventRecord.verified = false;
        return eventRecord;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    @Override
    public String toString()
    {
        // Order is username,subtitle,authenticatorId,detail,status,rememberMe. A null string drops
        // its value and its comma. Example: create("x", c, 5, true) gives "x,,5,,0,true".
        StringBuilder builder = new StringBuilder(100);
        if (null != username)
        {
            builder.append(username);
        }
        if (null != subtitle)
        {
            builder.append(',');
            builder.append(subtitle);
        }
        builder.append(',');
        builder.append(authenticatorId);
        if (null != detail)
        {
            builder.append(',');
            builder.append(detail);
        }
        builder.append(',');
        builder.append(status);
        builder.append(',');
        builder.append(rememberMe);
        return builder.toString();
    }
}
