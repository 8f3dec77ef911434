/*
 * Adds a browser custom tab, or edits or deletes the one passed as the "custom_tab" argument, and
 * stores the change through BrowserPluginManager. onCreateDialog binds the views, picks add or
 * edit mode from whether arguments exist, and prefills the fields on first creation or restores a
 * visible error message after recreation. The buttons are created with null listeners. onStart
 * then sets the view click listeners directly, so a failed validation can show an error and leave
 * the dialog open. onResume attaches watchers that enable Save only while both fields are
 * non-empty and the URL passes the pattern.
 */
package com.cisco.jabber.setting;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.menu.BrowserPluginManager;
import com.cisco.jabber.utils.Logger;

import java.util.regex.Matcher;

import app.tabs.BrowserTabItem;
import app.compat.ViewUtils;

public class CustomTabDialogFragment extends DialogFragment {

    /**
     * Set by createDialog; it selects the save path and decides whether the Delete listener is
     * attached.
     */
    private boolean isAddMode = true;
    /**
     * The tab being edited, read from the arguments. It is null in add mode, and the edit save and
     * delete paths do nothing with it while it is null.
     */
    private BrowserTabItem customTab;
    private AlertDialog dialog;
    EditText nameEditText;
    EditText urlEditText;
    View errorLayout;
    TextView errorLabel;


    /**
     * Any arguments at all mean edit mode. Add mode puts Cancel in the negative slot with no
     * neutral button. Edit mode uses neutral for Cancel and negative for Delete.
     */
    private AlertDialog createDialog(View dialogView) {
        if (getArguments() != null) {// edit
            isAddMode = false;
            loadCustomTab();
            dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.browser_plugin_edit_dialog_title)
                .setView(dialogView)
                .setPositiveButton(R.string.general_save_std, null)
                .setNeutralButton(R.string.cancel, null)
                .setNegativeButton(R.string.general_delete_std, null)
                .create();
        } else {// add
            isAddMode = true;
            dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.browser_plugin_add_dialog_title)
                .setView(dialogView)
                .setPositiveButton(R.string.add, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        }
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Checks the title for duplicates first, then the URL; either failure shows its error and
     * keeps the dialog open. The dialog is dismissed even when the manager is missing or refuses
     * the title, and in that case nothing is added.
     */
    private void onAddSaveClicked() {
        String title = nameEditText.getText().toString().trim();
        String url = urlEditText.getText().toString().trim();
        // custom tab name and url check.
        if (isDuplicateTitle(title)) {
            showDuplicateNameError();
            return;
        }
        if (!isValidUrl(url)) {
            showInvalidUrlError();
            return;
        }
        errorLayout.setVisibility(View.GONE);
        BrowserPluginManager manager = BrowserPluginManager.getInstance();
        if (manager != null && manager.canAddTab(title)) {
            if (manager.addTab(title, url)) {
                Logger.debug(Logger.LoggerModule.JABBER, getClass(), "addDialogSaveClicked", "Add a new custom tab. title is: %s, url is %s.", title, url);
            }
        }
        this.dismiss();
    }

    /**
     * Both fields must be non-empty and the URL must pass isValidUrl. Title duplicates are not
     * checked here; that happens only on save.
     */
    private boolean isValidTab(String title, String url) {
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
            return false;
        }
        // custom tab name and url check.
        return isValidUrl(url);
    }

    /**
     * Returns false until bindViews has set both fields, so a call before binding leaves Save
     * disabled.
     */
    private boolean isInputValid() {
        if ((nameEditText != null) && (urlEditText != null)) {
            String title = nameEditText.getText().toString().trim();
            String url = urlEditText.getText().toString().trim();
            return isValidTab(title, url);
        }
        return false;
    }

    /**
     * The duplicate check runs only when the title changed, so saving a tab under its own name is
     * not flagged. updateTab receives the old title and URL to locate the tab, and only when
     * something differs; an unchanged save just dismisses.
     */
    private void onEditSaveClicked() {
        String title = nameEditText.getText().toString().trim();
        String url = urlEditText.getText().toString().trim();
        if (customTab == null) {
            return;
        }
        boolean isTitleChanged = !TextUtils.equals(customTab.getTooltip(), title);
        // custom tab name and url check.
        if (isTitleChanged && isDuplicateTitle(title)) {
            showDuplicateNameError();
            return;
        }
        if (!isValidUrl(url)) {
            showInvalidUrlError();
            return;
        }
        errorLayout.setVisibility(View.GONE);
        boolean isUrlChanged = !TextUtils.equals(customTab.getUrl(), url);
        BrowserPluginManager manager = BrowserPluginManager.getInstance();
        if (manager != null) {
            if (isTitleChanged || isUrlChanged) {
                manager.updateTab(customTab.getTooltip(), customTab.getUrl(), title, url);
                Logger.debug(Logger.LoggerModule.JABBER, getClass(), "editDialogSaveClicked", "Update a custom tab. title is: %s, url is %s.", title, url);
            }
        }
        this.dismiss();
    }

    private void setupButtonListeners() {
        // Setting the button's own click listener replaces AlertDialog's default
        // click-then-dismiss handling, so the dialog closes only through the dismiss() calls in
        // the save paths. This needs the buttons to exist, hence the call from onStart.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAddMode) {
                    onAddSaveClicked();
                } else {
                    onEditSaveClicked();
                }
            }
        });
        // In add mode the negative slot holds Cancel, so it keeps the default dismiss behaviour
        // and no delete handler is attached.
        if (!isAddMode && customTab != null){
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BrowserPluginManager manager = BrowserPluginManager.getInstance();
                    if (manager != null) {
                        manager.removeTabAndSave(customTab);
                    }
                    CustomTabDialogFragment.this.dismiss();
                }
            });
        }
    }

    private void loadCustomTab(){
        Bundle bundle = getArguments();
        if (bundle != null) {
            customTab = bundle.getParcelable("custom_tab");
        }
    }

    private void bindViews(View view) {
        nameEditText = (EditText) ViewUtils.requireViewByIdOrThrow(view, R.id.browser_plugin_add_name);
        urlEditText = (EditText) ViewUtils.requireViewByIdOrThrow(view, R.id.browser_plugin_add_url);
        errorLayout = ViewUtils.requireViewByIdOrThrow(view, R.id.browser_plugin_error_msg_layout);
        errorLabel = (TextView) ViewUtils.requireViewByIdOrThrow(view, R.id.signin_failed_hint_label);
    }

    /**
     * The trimmed title is the lookup key. With no manager instance nothing counts as a duplicate.
     */
    private boolean isDuplicateTitle(@NonNull String title) {
        BrowserPluginManager manager = BrowserPluginManager.getInstance();
        return (manager != null && manager.hasTabWithKey(title));
    }

    /**
     * find() accepts a URL anywhere inside the text rather than requiring the whole string to
     * match. For example, "go to example.com" passes, and so does the stored URL after trimming.
     */
    private boolean isValidUrl(@NonNull String url) {
        Matcher safeUrlMatcher = Patterns.WEB_URL.matcher(url);
        return safeUrlMatcher.find();
    }

    /**
     * Shows the message in the shared error area and moves focus to the field that caused it;
     * showDuplicateNameError does the same for the name field.
     */
    private void showInvalidUrlError() {
        errorLayout.setVisibility(View.VISIBLE);
        errorLabel.setText(R.string.custom_tabs_error_invalid_url);
        urlEditText.requestFocus();
    }

    private void showDuplicateNameError() {
        errorLayout.setVisibility(View.VISIBLE);
        errorLabel.setText(R.string.custom_tabs_error_same_tab_name);
        nameEditText.requestFocus();
    }

    /**
     * The text colour changes together with the enabled flag, so disabled Save also looks
     * different. A null button is ignored.
     */
    private void setButtonEnabled(Button confirmButton, boolean enable) {
        if (confirmButton != null) {
            if (enable) {
                confirmButton.setEnabled(true);
                confirmButton.setTextColor(getResources().getColor(R.color.browser_plugin_button_color));
            } else {
                confirmButton.setEnabled(false);
                confirmButton.setTextColor(getResources().getColor(R.color.browser_plugin_button_disable_color));
            }
        }
    }

    /**
     * Sets Save from the current field contents, colours Cancel and Delete when present, then
     * attaches watchers to both fields. Each keystroke re-validates both fields, not just the
     * edited one. The buttons are captured once, so the dialog must already be shown, which holds
     * in onResume.
     */
    private void updateButtonStates() {
        final Button saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        final Button deleteButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (saveButton != null) {
            setButtonEnabled(saveButton, isInputValid());
        }
        if (cancelButton != null) {
            cancelButton.setTextColor(getResources().getColor(R.color.browser_plugin_button_color));
        }
        if (deleteButton != null) {
            deleteButton.setTextColor(getResources().getColor(R.color.browser_plugin_button_color));
        }
        if ((nameEditText != null) && (urlEditText != null)) {
            nameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (isInputValid()) {
                        setButtonEnabled(saveButton, true);
                    } else {
                        setButtonEnabled(saveButton, false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            urlEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (isInputValid()) {
                        setButtonEnabled(saveButton, true);
                    } else {
                        setButtonEnabled(saveButton, false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    /**
     * Only the error message is restored here; the fields are not prefilled again after
     * recreation.
     */
    private void restoreState(@NonNull Bundle savedInstanceState) {
        String errorContent = savedInstanceState.getString("error_content", "");
        if (!TextUtils.isEmpty(errorContent)) {
            errorLayout.setVisibility(View.VISIBLE);
            errorLabel.setText(errorContent);
        }
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_custom_tab, null);
        bindViews(dialogView);
        createDialog(dialogView);

        // A saved state means the dialog is being recreated, so the customTab values are written
        // into the fields only on first creation.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            if (customTab != null) {
                if (nameEditText != null) {
                    nameEditText.setText(customTab.getTooltip());
                }
                if (urlEditText != null) {
                    urlEditText.setText(customTab.getUrl());
                }
            }
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateButtonStates();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The message is stored only while the label is visible; restoreState treats an empty or
        // missing value as "no error".
        if (errorLabel.getVisibility() == View.VISIBLE) {
            outState.putString("error_content", errorLabel.getText().toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart has shown the dialog, so getButton returns real buttons.
        setupButtonListeners();
    }
}
