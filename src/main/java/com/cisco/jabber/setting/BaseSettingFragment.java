/*
 * Gives every settings screen shared navigation and title handling. showFragment replaces a
 * container and adds a named back-stack entry, then stores that name on the pushed fragment as
 * commitName. The parent pane uses that name to link titles with back-stack levels. onAttach finds
 * a SettingsDetailPaneFragment parent before onCreate pushes the title to it.
 * pushFragmentForResult and setResultAndClose pass a result back through the Fragment Result API,
 * and commitName and titleResId are kept across recreation through saved state.
 */
package com.cisco.jabber.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cisco.im.intune.R;

import app.startup.BaseFragment;

/**
 * Base for settings screens. When nested in SettingsDetailPaneFragment (two-pane), titles and back
 * navigation go through the parent. Otherwise they use this fragment's own title and back stack.
 */
public class BaseSettingFragment extends BaseFragment {
    /**
     * Subclasses set this to true to stop onCreate from pushing a title to the parent pane.
     */
    protected boolean hasOwnTitle = false;
    private SettingsDetailPaneFragment parentSettings;
    /**
     * Stays null for a fragment that was not shown through showFragment.
     */
    private String commitName = null;
    /**
     * -1 means no title resource is known. onCreate treats only positive ids as real resources.
     */
    private int titleResId = -1;

    public static void showFragment(FragmentManager fragmentManager, BaseSettingFragment fragment,
                                    boolean inDetailPane) {


        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Inside the two-pane layout the fragment replaces the detail pane. Otherwise it replaces
        // the main fragment container.
        transaction.replace(inDetailPane ? R.id.about_detail : R.id.fragment_container, fragment);
        // Fragment.toString includes an identity hash, so two instances of the same class get
        // different back-stack names.
        String name = "Setting Detail : " + fragment.getClass().getName() + fragment.toString();

        transaction.addToBackStack(name);
        transaction.commit();

        // commit is asynchronous, so this assignment happens before the pushed fragment's onCreate
        // reads commitName to push its title.
        fragment.commitName = name;

    }

    @Override
    public void setTitleRes(int resId) {
        if (parentSettings != null) {
            // The id is remembered only when nested, so onSaveInstanceState can restore the pane
            // title after recreation.
            titleResId = resId;
            parentSettings.updateTitle(getString(resId), commitName);
        } else {
            super.setTitleRes(resId);
        }
    }

    protected void attachContentView(View v) {
        if (parentSettings != null) {
            parentSettings.addContentView(v);
        }
    }

    public final void pushFragment(BaseSettingFragment fragment) {
        // The new fragment goes into the detail pane exactly when this fragment is itself nested
        // in one.
        showFragment(getParentFragmentManager(), fragment, parentSettings != null);
    }

    public final void pushFragmentForResult(BaseSettingFragment fragment, String requestKey) {
        // Existing arguments are changed in place. Otherwise a new bundle is created with the same
        // two keys.
        Bundle args = fragment.getArguments();
        if (args != null) {
            args.putString("requestKey", requestKey);

            // use the name of current fragment, if back will pop this level too.
            args.putString("commitName", commitName);
        } else {
            args = new Bundle();
            args.putString("requestKey", requestKey);
            args.putString("commitName", commitName);
            fragment.setArguments(args);
        }
        showFragment(getParentFragmentManager(), fragment, parentSettings != null);
    }

    public final void pushWebpage(String url, int titleResId) {
        Bundle bundle = WebpagFragment.createArguments(url, titleResId);
        WebpagFragment webpagFragment = new WebpagFragment();
        webpagFragment.setArguments(bundle);
        pushFragment(webpagFragment);
    }

    public final void setResultAndClose(int resultCode, Intent data) {
        Bundle result;
        if (data == null || data.getExtras() == null) {
            result = new Bundle();
        } else {
            result = new Bundle(data.getExtras());
        }
        result.putInt("resultCode", resultCode);
        Bundle args = getArguments();
        // If there are no arguments or no key, "requestKey" is used, so the caller must listen
        // under the same default.
        String requestKey = args != null ? args.getString("requestKey", "requestKey") : "requestKey";

        // The result holds the caller's extras plus "resultCode". An extra with that name is
        // overwritten.
        getParentFragmentManager().setFragmentResult(requestKey, result);

        if (parentSettings == null) {
            // In single-pane mode, closing pops one entry from the parent's back stack.
            getParentFragmentManager().popBackStack();
        } else {
            // This is the caller's commitName stored by pushFragmentForResult. Without it the pane
            // falls back to popping a single level.
            String name = args != null ? args.getString("commitName") : null;
            if (name != null) {
                parentSettings.popToName(name);
            } else {
                parentSettings.popOneLevel();
            }
        }
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        // The parent is resolved here so that onCreate already knows whether titles go to the
        // pane.
        Fragment parent = getParentFragment();
        if (parent instanceof SettingsDetailPaneFragment) {
            parentSettings = (SettingsDetailPaneFragment) parent;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // State is restored only when the saved bundle holds the commit-name key.
        if (savedInstanceState != null && savedInstanceState.containsKey("commit_name")) {
            commitName = savedInstanceState.getString("commit_name");
            titleResId = savedInstanceState.getInt("title_name", -1);

        }
        if (parentSettings != null && !hasOwnTitle) {
            // If there is no restored positive title id, a placeholder is pushed until the
            // subclass calls setTitleRes.
            String title = (titleResId > 0) ? getResources().getString(titleResId) : "--use setTitle in your fragment--";
            parentSettings.pushTitle(title, commitName);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bd) {
        super.onSaveInstanceState(bd);
        bd.putString("commit_name", commitName);
        bd.putInt("title_name", titleResId);

    }
}
