/*
 * Gathers the dimension resource id that the emoticon classes read.
 */
package app.ui.emoticons;

import com.cisco.im.intune.R;

/**
 * Dimension resource ids the emoticon classes use.
 */
final class DimenIds {
    static final int emoticon_padding = R.dimen.emoticon_padding;

    private DimenIds() {
    }
}
