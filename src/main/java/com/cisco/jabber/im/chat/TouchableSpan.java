/*
 * A clickable span that SpanLinkMovementMethod can also notify of a long press.
 */
package com.cisco.jabber.im.chat;

import android.text.style.ClickableSpan;
import android.view.View;

public abstract class TouchableSpan extends ClickableSpan {
    public abstract void onLongPress(View widget);
}
