/*
 * Two radio buttons switch a search EditText between numeric and text input. setupEditText must be
 * called first: it attaches the field and applies the starting type. That type is numeric when
 * telephony is enabled and the audio route is not active, and text otherwise, with any stored
 * setting taking precedence. Each choice is written to the settings as a decimal string, mirrored
 * onto the radios and the field, and sets the activity's soft-input mode; user clicks also notify
 * the listener.
 */
package com.cisco.jabber.system.widgets.tabletkeypad;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;

import app.compat.ActivityFinder;
import app.compat.AudioRouteState;
import app.compat.ViewUtils;

public class InputToggleView extends LinearLayout implements View.OnClickListener {

  private RadioButton numRadio;
  private RadioButton charRadio;
  private EditText editText;
  private InputTypeListener listener;

  public InputToggleView(Context context, AttributeSet attribute) {
    super(context, attribute);
    // The layout is inflated at construction; the EditText is supplied later through
    // setupEditText.
    initViews();
  }

  private void initViews() {
    LayoutInflater layoutInflater = LayoutInflater.from(getContext());
    View view = layoutInflater.inflate(R.layout.dialog_input_switch, this);
    numRadio = (RadioButton) ViewUtils.requireViewByIdOrThrow(view, R.id.input_num);
    numRadio.setOnClickListener(this);
    charRadio = (RadioButton) ViewUtils.requireViewByIdOrThrow(view, R.id.input_char);
    charRadio.setOnClickListener(this);
  }

  private void applyInitialInputType() {
    int initValue = InputType.TYPE_CLASS_NUMBER;
    if (!(JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isTelephonyEnabled()
        && !AudioRouteState.isActive())) {
      initValue = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    }

    String inputType = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getSearchInputType();
    if (!TextUtils.isEmpty(inputType)) {
      // The stored string must parse as an int, or Integer.parseInt throws NumberFormatException.
      initValue = Integer.parseInt(inputType);
    }
    setInputType(initValue);
  }

  private void notifyListener(int inputType) {
    if (listener != null) {
      listener.onInputTypeChanged(inputType);
    }
  }

  private void setInputSwitch(int inputType) {
    // Only the exact numeric value selects the number radio. Any other value, including text with
    // flags, falls to the text branch and sets plain TYPE_CLASS_TEXT on the field.
    if (inputType == InputType.TYPE_CLASS_NUMBER) {
      editText.setInputType(InputType.TYPE_CLASS_NUMBER);
      numRadio.setChecked(true);
      charRadio.setChecked(false);
    } else {
      editText.setInputType(InputType.TYPE_CLASS_TEXT);
      numRadio.setChecked(false);
      charRadio.setChecked(true);
    }
  }

  private void setInputType(int inputType) {
    // Because the choice is persisted first, getSearchInputType returns it right after this call.
    JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate()
        .setSearchInputType(Integer.toString(inputType));
    setInputSwitch(inputType);
    if (inputType == InputType.TYPE_CLASS_NUMBER) {
      // Numeric mode also keeps the soft keyboard hidden; both modes resize the window for the
      // keyboard.
      ActivityFinder.findActivity(this).getWindow().setSoftInputMode(
          WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    } else {
      ActivityFinder.findActivity(this).getWindow().setSoftInputMode(
          WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
  }

  /**
   * Parses the persisted setting rather than the field's current input type.
   */
  public int getSearchInputType() {
    return Integer.parseInt(
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getSearchInputType());
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.input_char) {
      setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      notifyListener(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    } else if (view.getId() == R.id.input_num) {
      setInputType(InputType.TYPE_CLASS_NUMBER);
      notifyListener(InputType.TYPE_CLASS_NUMBER);
    }
  }

  public void setInputTypeChangeListerner(InputTypeListener listener) {
    this.listener = listener;
  }

  public void setupEditText(EditText editText) {
    this.editText = editText;
    // Skipped in the layout-editor preview, so the configuration lookups run only at runtime.
    if (!isInEditMode()) {
      applyInitialInputType();
    }

  }

  interface InputTypeListener {
    void onInputTypeChanged(int inputType);
  }

}
