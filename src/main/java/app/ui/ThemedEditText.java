/*
 * EditText on the MAM AppCompat base, inflatable from XML through its context-and-attributes
 * constructor.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.microsoft.intune.mam.client.widget.MAMAppCompatEditText;

public class ThemedEditText extends MAMAppCompatEditText {
    public ThemedEditText(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }
}
