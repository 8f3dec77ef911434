/*
 * Per-fragment helper that holds one Fragment and does the shared work of BaseFragment: titles,
 * options menu, the host check, and the loading dialog, which it reaches through the host
 * BaseActivity. Its static anyFragmentHandlesBack also serves BaseActivity. isStateSatisfied calls
 * it on the child fragment manager, so the back question walks down through nested fragments.
 */
package app.startup;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cisco.jabber.utils.Logger;

import java.lang.reflect.Field;
import java.util.List;

class FragmentCompatHelper implements StateCheck {
    private final Fragment fragment;

    private FragmentCompatHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    static FragmentCompatHelper create(Fragment fragment) {
        return new FragmentCompatHelper(fragment);
    }

    /**
     * Reads the private mChildFragmentManager field by reflection to see whether a child manager
     * exists, instead of asking through getChildFragmentManager(). If the field cannot be found or
     * read, it logs and returns true, so isStateSatisfied goes on to query the children.
     */
    private boolean hasChildFragmentManager() {
        try {
            Field declaredField = Fragment.class.getDeclaredField("mChildFragmentManager");
            declaredField.setAccessible(true);
            return declaredField.get(fragment) != null;
        } catch (NoSuchFieldException e) {
            Logger.error(Logger.LoggerModule.JABBER, this, "isChildFragmentExist throw NoSuchFieldException", e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.error(Logger.LoggerModule.JABBER, this, "isChildFragmentExist throw IllegalAccessException", e.getMessage());
        }
        return true;
    }

    static boolean anyFragmentHandlesBack(FragmentManager manager) {
        List<Fragment> fragmentList = manager.getFragments();
        // Example: a manager holding [A, B], where only B is a StateCheck whose isStateSatisfied
        // is true, gives true; an empty list gives false.
        if (fragmentList.size() == 0) {
            return false;
        }
        for (Fragment frag : fragmentList) {
            if (frag instanceof StateCheck && ((StateCheck) frag).isStateSatisfied()) {
                return true;
            }
        }
        return false;
    }

    public boolean isLoadingShown() {
        // False when the fragment is detached or its host is not a BaseActivity.
        return fragment.getActivity() instanceof BaseActivity
                && ((BaseActivity) fragment.getActivity()).isLoadingShown();
    }

    public boolean isTablet() {
        // requireContext throws when the fragment is detached; DynamicUIUtil.isTablet would throw
        // for an application context.
        return DynamicUIUtil.isTablet(fragment.requireContext());
    }

    public void enableOptionsMenu(Bundle savedInstanceState) {
        fragment.setHasOptionsMenu(true);
    }

    public void checkActivityType(Activity activity) {
        if (!(activity instanceof BaseActivity)) {
            throw new RuntimeException(
                    "this fragment should be attach to BaseActivity, this fragment is " + fragment
                            + ", target activity is" + activity);
        }
    }

    @CallSuper
    public void setTitleRes(int id) {
        setTitleText(fragment.getString(id));
    }

    public void setTitleText(String title) {
        // requireActivity throws when the fragment is detached, and a host that is not a
        // TapjackProtectedActivity throws ClassCastException.
        ActionBar actionBar = ((TapjackProtectedActivity) fragment.requireActivity()).getSupportActionBar();
        fragment.requireActivity().setTitle(title);
        if (actionBar != null) {
            // force the flag
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }
    }

    public void showLoading(int stringId) {
        if (fragment.getActivity() instanceof BaseActivity) {
            ((BaseActivity) fragment.getActivity()).startLoading(stringId);
        }
    }

    public void hideLoading() {
        if (fragment.getActivity() instanceof BaseActivity) {
            ((BaseActivity) fragment.getActivity()).stopLoading();
        }
    }

    @Override
    public boolean isStateSatisfied() {
        // The reflective check runs first, so getChildFragmentManager is called only when a child
        // manager exists or the check failed.
        return hasChildFragmentManager() && anyFragmentHandlesBack(fragment.getChildFragmentManager());
    }
}
