// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

/**
 * Bytes of an image (a photo, an avatar, a preview page).
 */
public class Image {
    private byte[] data = new byte[0];
    private long dataLength;
    private String localPath = "";

    public Image() {
    }

    public void initData(byte[] bytes, int length) {
        data = bytes == null ? new byte[0] : bytes;
        dataLength = Math.min(length, data.length);
    }

    public byte[] getData() {
        return data;
    }

    public long getDataLength() {
        return dataLength;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String path) {
        localPath = path == null ? "" : path;
    }
}
