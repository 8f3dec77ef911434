package com.cisco.jabber.utils;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * This class is used for displaying one fragment of the target set in the container.
 * <p/>
 * <li> Creates a unique tag for each set of fragments to use for identifying existing one in the fragment manager
 */
public final class FragmentSwitcher {
    private final Context context;
    private final FragmentManager fragmentManager;
    private final int containerId;
    private String currentTag;

    public FragmentSwitcher(Context context,
                            FragmentManager fragmentManager,
                            int containerId) {

        this.context = context;
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    /**
     * For example, container 7 and class "a.B" give "FragmentSwitcher:7.a.B".
     */
    private static String makeTag(int viewId, String name) {
        return "FragmentSwitcher:" + viewId + "." + name;
    }

    /**
     * Switch to the given fragment class.
     *
     * @param target fragment class
     */
    public void switchTo(Class<? extends Fragment> target) {
        switchToWithIntent(target, null);
    }

    /**
     * Switch to the given fragment class and deliver an intent to it
     *
     * @param target fragment class
     * @param intent intent to be delivered
     */
    public void switchToWithIntent(Class<? extends Fragment> target, Intent intent) {
        if (target == null) {
            return;
        }

        String targetClassName = target.getName();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment f;
        if (currentTag != null) {
            f = fragmentManager.findFragmentByTag(currentTag);
            if (f != null) {
                // The current fragment is detached, not removed, so switching back re-attaches the
                // same instance.
                transaction.detach(f);
            }
        }

        currentTag = FragmentSwitcher.makeTag(containerId, targetClassName);
        f = fragmentManager.findFragmentByTag(currentTag);

        if (f == null) {
            f = Fragment.instantiate(context, targetClassName);
            transaction.add(containerId, f, currentTag);
        } else {
            transaction.attach(f);
        }

        // The intent is delivered before commit, so the fragment gets it before it is attached
        // again.
        if (intent != null && f instanceof com.cisco.jabber.app.BaseFragment) {
            com.cisco.jabber.app.BaseFragment baseFragment = (com.cisco.jabber.app.BaseFragment) f;
            baseFragment.deliverIntent(intent);
        }
        // Allowing state loss means a switch made after the state was saved is not kept if the
        // activity is recreated.
        transaction.commitAllowingStateLoss();
    }
}
