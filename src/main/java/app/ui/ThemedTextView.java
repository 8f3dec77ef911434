/*
 * AppCompat TextView that adds nothing, usable in XML layouts through its two-argument
 * constructor.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ThemedTextView extends AppCompatTextView {
    public ThemedTextView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }
}
