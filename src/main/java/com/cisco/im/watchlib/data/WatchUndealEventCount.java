/*
 * Three counts set together by the constructor; none is checked, so negative values pass through
 * as given.
 */
package com.cisco.im.watchlib.data;

/**
 * The counts on the watch's home page: missed calls, starred items, unheard voicemails.
 */
public class WatchUndealEventCount {
    public int missedCount;
    public int starredCount;
    public int vmCount;

    public WatchUndealEventCount(int missedCount, int starredCount, int vmCount) {
        this.missedCount = missedCount;
        this.starredCount = starredCount;
        this.vmCount = vmCount;
    }
}
