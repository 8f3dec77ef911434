/*
 * Holds an intent, an activity and a request code. On redirect it starts the intent for a result
 * from that activity, and a null intent makes redirect do nothing.
 */
package app.gms;

import android.app.Activity;
import android.content.Intent;

/**
 * The class to able to start activity for result.
 */
final class StartActivityForResultCall extends AccountParentFragment {
    final Intent intent;
    final Activity activity;
    final int requestCode;

    StartActivityForResultCall(Intent theIntent, Activity theActivity, int theRequestCode) {
        super();
        intent = theIntent;
        activity = theActivity;
        requestCode = theRequestCode;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final void redirect() {
        if (intent != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
