// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** A message the user flagged. */
public class FlagMessageItem extends MessageItem {
    private final long flagUtcTimeStamp;
    private final int fileCount;
    private final String fileName;
    private final boolean allPhoto;

    FlagMessageItem(String id, long utcTimeStamp, String contactId, String contactName, String roomId, String roomName, String content,
                    long flagUtcTimeStamp, int fileCount, String fileName, boolean allPhoto) {
        super(id, utcTimeStamp, contactId, contactName, roomId, roomName, content);
        this.flagUtcTimeStamp = flagUtcTimeStamp;
        this.fileCount = fileCount;
        this.fileName = fileName;
        this.allPhoto = allPhoto;
    }

    public long getFlagUtcTimeStamp() {
        return flagUtcTimeStamp;
    }

    public int getFileCount() {
        return fileCount;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean getIsAllPhoto() {
        return allPhoto;
    }
}
