package app.provision;

import app.security.SecureBytes;

/**
 * Strings default to "", so toString prints them unless they are set to null explicitly.
 */
public class EventRecord
{
    public String content = "";
    public String subtitle = "";
    public long timestamp;
    public int status;
    public SecureBytes conversation;
    public String detail = "";
    public boolean flag;
    public boolean pending;

    public EventRecord()
    {
    }

    /**
     * subtitle, detail and status keep their defaults, and value is stored as flag.
     */
    public static EventRecord create(String content, SecureBytes conversation, long timestamp, boolean value)
    {
        EventRecord eventRecord = new EventRecord();
        eventRecord.timestamp = timestamp;
        eventRecord.conversation = conversation;
        eventRecord.flag = value;
        eventRecord.content = content;
        eventRecord.pending = false;
        return eventRecord;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    @Override
    public String toString()
    {
        // Order is content,subtitle,timestamp,detail,status,flag. A null string drops its value
        // and its comma. Example: create("x", c, 5, true) gives "x,,5,,0,true".
        StringBuilder builder = new StringBuilder(100);
        if (null != content)
        {
            builder.append(content);
        }
        if (null != subtitle)
        {
            builder.append(',');
            builder.append(subtitle);
        }
        builder.append(',');
        builder.append(timestamp);
        if (null != detail)
        {
            builder.append(',');
            builder.append(detail);
        }
        builder.append(',');
        builder.append(status);
        builder.append(',');
        builder.append(flag);
        return builder.toString();
    }
}
