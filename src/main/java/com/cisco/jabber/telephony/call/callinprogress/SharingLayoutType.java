/*
 * Lists the three layouts offered while content is shared, each paired with the icon and label
 * that represent it. SHARING and VIDEO share one icon and differ only by label.
 */
package com.cisco.jabber.telephony.call.callinprogress;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.cisco.im.intune.R;

public enum SharingLayoutType {
    EQUAL(
            R.drawable.ic_layout_equal,
            R.string.conference_layout_equal
    ),
    SHARING(
            R.drawable.ic_layout_single,
            R.string.bfcp_layout_sharing_dominant
    ),
    VIDEO(
            R.drawable.ic_layout_single,
            R.string.bfcp_layout_video_dominant
    );

    private final int icResId;
    private final int strResId;

    SharingLayoutType(@DrawableRes int icResId,
                      @StringRes int strResId) {
        this.icResId = icResId;
        this.strResId = strResId;
    }

    /**
     * The getters return the resource IDs fixed when each constant was built.
     */
    public final int getIconResId() {
        return icResId;
    }
    public final int getStringResId() {
        return strResId;
    }
}
