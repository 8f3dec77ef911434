package app.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Has only the XML-inflation constructor, so it is meant to be declared in layouts.
 */
public class ThemedEditText extends AppCompatEditText {
    public ThemedEditText(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }
}
