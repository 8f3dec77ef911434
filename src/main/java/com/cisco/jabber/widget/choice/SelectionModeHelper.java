package com.cisco.jabber.widget.choice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.appcompat.view.ActionMode;

import com.cisco.im.intune.R;

import java.util.ArrayList;

/**
 * Helper class to encapsulate the chunks of code/behavior that are similar among RecyclerViews to support
 * "select all" and "clear all" functionality via a Spinner.  This class should be integrated into the code of a
 * RecyclerView through proxying its behavior to this utility class.
 */
public class SelectionModeHelper {
    private SelectionModeListener listener;
    private ActionMode actionMode;
    private ArrayList<MenuItem> menuItems = new ArrayList<>(5);
    private SpinnerAdapter spinnerAdapter;
    private boolean enabled;

    public interface SelectionModeListener {
        void selectAll();

        void clearAll();
    }

    public SelectionModeHelper() {
        this(true);
    }

    public SelectionModeHelper(boolean enabled) {
        this.enabled = enabled;
    }

    private void disableMenuItems() {
        for (MenuItem item : menuItems) {
            // Every item added here must have an icon, because getIcon() is dereferenced without a
            // check.
            item.getIcon().setAlpha(85/*about 33% opacity*/);
            item.setEnabled(false);
        }
    }

    private void enableMenuItems() {
        for (MenuItem item : menuItems) {
            item.getIcon().setAlpha(255/*full opacity*/);
            item.setEnabled(true);
        }
    }

    private void updateMenuState(int selectedCount) {
        if (selectedCount == 0) {
            disableMenuItems();
        } else {
            enableMenuItems();
        }
    }

    private void updateSpinner(Context context, int selectedCount, int itemCount) {
        if (spinnerAdapter != null) {
            SpinnerAdapter.SpinnerMode mode = SpinnerAdapter.SpinnerMode.ENABLE;
            // Order matters: an empty list with nothing selected gets ALL_DISABLE. Over 5 items, 5
            // selected gives ALL_DISABLE, 0 gives UN_DISABLE and 3 gives ENABLE.
            if (selectedCount == itemCount) {
                mode = SpinnerAdapter.SpinnerMode.ALL_DISABLE;
            } else if (selectedCount == 0) {
                mode = SpinnerAdapter.SpinnerMode.UN_DISABLE;
            }
            // The label shows the selected count through the general_selected format string.
            spinnerAdapter.setLabelAndMode(context.getString(R.string.general_selected, selectedCount), mode);
        }
    }

    /**
     * Add a menu item which is enabled or disabled based on the number of selected items
     * while in multi-selection mode.
     */
    public void addMenuItem(MenuItem menuItem) {
        this.menuItems.add(menuItem);
    }

    /**
     * Clear internal cache for the list items and reset the state of the multi-select mode.  This should be called
     * at an appropriate point during the multi-select destruction, most likely in the onDestroyActionMode callback.
     */
    public void reset() {
        // Menu items are dropped as well, so they must be added again after the next start.
        this.spinnerAdapter = null;
        this.listener = null;
        this.actionMode = null;
        menuItems.clear();
    }

    /**
     * Get a reference to the created action mode.
     */
    public ActionMode getActionMode() {
        return this.actionMode;
    }

    public void start(Context context, ActionMode actionMode, SelectionModeListener listener) {
        this.actionMode = actionMode;
        // actionMode is stored even when disabled, so getActionMode still works. With no spinner
        // adapter, onSelectionChanged then only toggles the menu items.
        if (!enabled) return;
        this.listener = listener;
        // Inflated without a parent because it becomes the action mode's custom view.
        LinearLayout linearLayout = (LinearLayout) (LayoutInflater.from(context).inflate(R.layout.item_edit_mode_select_spinner, null));
        RepeatSpinner spinner = (RepeatSpinner) linearLayout.findViewById(R.id.select_spinner);
        actionMode.setCustomView(linearLayout);

        spinnerAdapter = new SpinnerAdapter(context, R.layout.item_edit_mode_spinner);
        spinnerAdapter.addAll(context.getResources().getTextArray(R.array.edit_mode_choice));
        spinnerAdapter.setDropDownViewResource(R.layout.item_edit_mode_dropdown);
        spinner.setAdapter(spinnerAdapter);
        spinner.setItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Index 0 is "select all" and 1 is "clear all". The edit_mode_choice array must
                // keep this order, and SpinnerAdapter disables these same positions.
                if (i == 0) {
                    SelectionModeHelper.this.listener.selectAll();
                } else if (i == 1) {
                    SelectionModeHelper.this.listener.clearAll();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Callback that should be fired when the selected items change, including when the adapter's data is changed.
     */
    public void onSelectionChanged(Context context, int selectedCount, int itemCount) {
        // Update the spinner with the updated counts
        updateSpinner(context, selectedCount, itemCount);
        // Update the selectable menu items based on selected count
        updateMenuState(selectedCount);
    }
}
