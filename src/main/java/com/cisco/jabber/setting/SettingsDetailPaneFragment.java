/*
 * Shows a row of clickable titles above a stack of child settings fragments held in the child
 * fragment manager. pushTitle appends a title view and its back-stack name to two parallel lists.
 * Clicking an enabled title, popToName, popOneLevel and isStateSatisfied all go through
 * popToIndex, which trims both lists to one index and pops the child back stack to the name kept
 * there. Titles pushed while there is no container are kept only in the list, and
 * restoreTitleViews adds them once the container exists and is empty. On a fresh start,
 * onViewCreated builds the first child from the class name and arguments it was given.
 */
package com.cisco.jabber.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cisco.im.intune.R;

import app.startup.BaseFragment;

import java.util.ArrayList;

/**
 * A setting fragment, implementing left title and detail content. Right now it only accepts
 * {@link BaseSettingFragment} fragment for content view.
 */
public class SettingsDetailPaneFragment extends BaseFragment implements View.OnClickListener {

    // View shown when fragment view is created
    private LinearLayout container;
    // Array of titles
    private final ArrayList<TextView> titleViews = new ArrayList<>();

    // contain fragments processed.
    private final ArrayList<String> fragmentNames = new ArrayList<>();

    /**
     * Saved under "fragment_name" and read back in onViewCreated.
     */
    private String currentFragmentName = "";

    /** add {@param view} to {@link #container} */
    private void addTitleView (TextView view) {
        container.addView(view);
    }

    /** add view in {@link #titleViews} to screen**/
    private void restoreTitleViews () {
        if (titleViews.size() > 0) {
            // Re-adds titles only to an empty container, so views are not added twice.
            if (container.getChildCount() == 0) {
                // List order is screen order, so index i in titleViews is also the i-th child of
                // the container.
                for (TextView v : titleViews) {
                    addTitleView(v);
                }
            }
        }
    }

    /**
     * Keeps entries 0..index in both lists, then pops the back stack to that entry's name. Flag 0
     * keeps the entry itself. Example: names [A, B, C] and index 0 leave [A] and show A.
     */
    private void popToIndex (int index) {
        // Both lists are trimmed first, so the last entries read below belong to the target level.
        trimFragmentNames(fragmentNames, index);
        removeTitleViewsAfter(titleViews, index);
        // disable last text, can't click
        titleViews.get(titleViews.size() - 1).setEnabled(false);
        FragmentManager manager = getChildFragmentManager();
        // popBackStack with a name only queues the pop and does not wait for it, so the titles
        // change at once and the content follows when the manager runs the pop.
        manager.popBackStack(fragmentNames.get(fragmentNames.size() - 1), 0);
    }

    /**
     * Get index of {@param resourceId} in {@link #titleViews}
     */
    private int indexOfTitleView (View resourceId) {
        // indexOf uses equals, which for views is identity; a view not in the list gives -1.
        return titleViews.indexOf(resourceId);
    }

    /**
     * Clears the tail in place through subList, keeping the first fragIndex + 1 items. Shorter
     * lists are left unchanged.
     */
    private void trimFragmentNames (ArrayList<?> list, int fragIndex) {
        int size = list.size();
        if (size > (fragIndex + 1)) {
            // Clearing the subList view removes those entries from the backing list itself.
            list.subList(fragIndex + 1, size).clear();
        }
    }

    /**
     * Walks from the end backwards, so each removal leaves the indexes still to visit unchanged.
     * Example: four views and index 1 remove index 3, then index 2. The listener is cleared and
     * the view is taken off the container as well as out of the list.
     */
    private void removeTitleViewsAfter (ArrayList<TextView> views, int index) {
        // remove items from views that have index larger than {@code index}
        for (int i = views.size() - 1; i > index; i--) {
            TextView v = views.remove(i);
            v.setOnClickListener(null);
            container.removeView(v);
        }
    }

    /**
     * Push a title in the menu
     */
    final public void pushTitle (final String title, String name) {
        // titleViews and fragmentNames are parallel lists, so a name already present is ignored to
        // keep them aligned.
        if (fragmentNames.contains(name)) return;

        // The parent supplies layout params only. A throwaway LinearLayout stands in when the view
        // is not created yet.
        TextView titleView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout
                                                                                           .fragment_settings_about_title,
                                                                                   container != null ? container : new
                                                                                           LinearLayout(getActivity()),
                                                                                   false);
        // Both lists grow together, so a title and its back-stack name always share an index.
        titleViews.add(titleView);
        fragmentNames.add(name);
        titleView.setOnClickListener(this);
        titleView.setText(title);
        // The newest title is the current level, so it is not clickable. The one before it becomes
        // clickable to go back.
        titleView.setEnabled(false);
        if (titleViews.size() >= 2) {
            titleViews.get(titleViews.size() - 2).setEnabled(true);
        }
        // add
        if (container != null) {
            addTitleView(titleView);
        }
    }

    /**
     * Pop stack until showing fragment {@param fragmentName}
     */
    public void popToName (String fragmentName) {
        // pushTitle never adds a name twice, so the first match is the only match.
        int fragIndex = fragmentNames.indexOf(fragmentName);
        popToIndex(fragIndex);
    }

    /**
     * Attach a view to detail content area
     */
    public final void addContentView (View view) {
        // A view passed before onCreateView is dropped, not kept for later.
        if (container != null) {
            container.addView(view);
        }
    }

    public void popOneLevel () {
        // size - 2 is the entry before the current one.
        int index = fragmentNames.size() - 2;
        popToIndex(index);
    }

    /**
     * Update title text by fragment name
     */
    public final void updateTitle (String title, String fragmentName) {
        // An unknown name changes no title.
        if (fragmentNames.contains(fragmentName)) {
            int fragIndex = fragmentNames.indexOf(fragmentName);
            if (fragIndex >= 0) {
                titleViews.get(fragIndex).setText(title);
            }
        }
    }

    @Override
    public void onClick (View view) {
        // Only enabled titles get clicks, so this is never the current, last title.
        int index = indexOfTitleView(view);
        popToIndex(index);
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_about_with_title, container, false);
        // The parameter named container shadows the field, hence this.container. The title row
        // with id about_title becomes the parent for every title.
        this.container = (LinearLayout) view.findViewById(R.id.about_title);
        return view;
    }

    @Override
    public void onSaveInstanceState (@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "fragment_name", which is a different key from the "fragmentName" argument
        // read below.
        outState.putString("fragment_name", currentFragmentName);
    }

    @Override
    public void onViewCreated (@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Use fragment pushed via Bundle if savedInstanceState is null.
        Bundle args = getArguments();
        // Builds the child from arguments only on a fresh start. After recreation the child
        // fragment manager restores the child, and only titles are re-added.
        if (savedInstanceState == null && args != null && args.containsKey("fragmentName")) {
            // fragment is specified
            currentFragmentName = args.getString("fragmentName");
            Bundle child_args = args.getBundle("fragmentArgs");

            // Fragment.instantiate creates the class from its name, passing child_args as its
            // arguments. The cast holds only for BaseSettingFragment subclasses.
            BaseSettingFragment fragment = (BaseSettingFragment) Fragment.instantiate(getActivity(), currentFragmentName,
                                                                                      child_args
                                                                                     );
            BaseSettingFragment.showFragment(getChildFragmentManager(), fragment, true);
        } else if (savedInstanceState != null) {

            // Bundle.getString gives null when the key was never saved.
            currentFragmentName = savedInstanceState.getString("fragment_name");

            restoreTitleViews();
        }
    }

    @Override
    public boolean isStateSatisfied () {
        // Pops one level and returns true. Returns false with one level or fewer, without popping.
        if (fragmentNames.size() > 1) {
            popOneLevel();
        } else {
            return false;
        }
        return true;
    }
}
