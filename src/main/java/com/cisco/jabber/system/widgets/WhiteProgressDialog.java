/*
 * Inflates the progress layout into an AppCompatDialog with the given theme. It keeps the layout's
 * text view so that setMessage can fill and reveal it.
 */
package com.cisco.jabber.system.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatDialog;

import com.cisco.im.intune.R;

import app.compat.ViewUtils;

/**
 * Dialog showing a progress view with an optional message.
 */
public class WhiteProgressDialog extends AppCompatDialog {

  private TextView textView;

  @SuppressLint("InflateParams")
  public WhiteProgressDialog(Context context, int themeId) {
    super(context, themeId);
    LayoutInflater inflater = LayoutInflater.from(context);
    // The dialog has no parent view yet, so the layout is inflated without one.
    View root = inflater.inflate(R.layout.white_dialog_progress_view, null);
    // The layout must contain a TextView with the text id from androidx.loader's R class.
    textView = (TextView) ViewUtils.requireViewByIdOrThrow(root, androidx.loader.R.id.text);

    setupViews(root);
    setContentView(root);
  }

  private void setupViews(View root) {
  }

  public void setMessage(@StringRes int text) {
    // The message view is forced visible whenever a message is set.
    textView.setVisibility(View.VISIBLE);
    // Takes a string resource id, not text.
    textView.setText(text);
  }
}
