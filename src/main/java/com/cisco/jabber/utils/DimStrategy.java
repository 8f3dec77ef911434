/*
 * Lets a dimming mechanism decide whether the screen may be dimmed for an activity and later
 * undimmed.
 */
package com.cisco.jabber.utils;

import android.app.Activity;

public interface DimStrategy {

    boolean canDim(Activity activity);

    boolean canUndim();
}
