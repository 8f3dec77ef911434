// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

/**
 * One video frame handed to a render sink: the address and size of its pixels. The stand-in makes no frames.
 */
public class ClientRenderBuffer {
    private long data;
    private long dataSize;

    ClientRenderBuffer(long data, long dataSize) {
        this.data = data;
        this.dataSize = dataSize;
    }

    public long getData() {
        return data;
    }

    public long getDataSize() {
        return dataSize;
    }

    public void delete() {
        data = 0;
        dataSize = 0;
    }
}
