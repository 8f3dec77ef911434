package app.gms;

import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleFragment;

/**
 * The class to start activity for result using Fragment object.
 */
final class StartFragmentForResultCall extends AccountParentFragment {
    /**
     * Results are delivered to this LifecycleFragment, not to an activity.
     */
    final LifecycleFragment fragment;
    final Intent intent;
    private final int requestCode;

    StartFragmentForResultCall(Intent intent, LifecycleFragment fragm, int theRequestCode) {
        super();
        this.intent = intent;
        this.fragment = fragm;
        this.requestCode = theRequestCode;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final void redirect() {
        // A null intent makes redirect() a no-op.
        if (intent != null) {
            fragment.startActivityForResult(intent, requestCode);
        }
    }
}
