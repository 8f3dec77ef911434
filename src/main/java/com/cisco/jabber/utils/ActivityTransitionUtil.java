/*
 * Builds the options for a scene transition in which the given view, such as a contact avatar,
 * animates between activities, using the transition name held in string resources.
 */
package com.cisco.jabber.utils;

import android.app.Activity;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;

import com.cisco.im.intune.R;

public class ActivityTransitionUtil {

    public static ActivityOptionsCompat makeAvatarTransitionOptions(Activity activity, View view) {
        return ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                view,
                activity.getString(R.string.transition_contact_avatar));
    }
}
