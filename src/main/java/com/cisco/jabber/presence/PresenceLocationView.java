package com.cisco.jabber.presence;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.compat.DensityUtils;
import app.ui.ThemedTextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.utils.ContactUtils;
import com.cisco.jabber.utils.Logger;


/**
 * Text view for presence status text with an optional location suffix, mobile icon and out-of-office note,
 * ellipsized to fit the available width.
 */
public class PresenceLocationView extends ThemedTextView {

  /**
   * Set from styled attribute 0. When true, contacts whose presence is invisible hide the view.
   */
  private boolean hideIfNotVisible = false;
  private int mobileDrawableId = R.drawable.location_mobile_drawable;

  private int maxLineCount = 1;
  private boolean mobileActive = false;
  private boolean suffixEnabled = false;

  private String statusText;
  private String suffixText;
  private CharSequence drawnText;
  private CharSequence currentText;
  private SpannableString mobileIconText = null;
  private int mobileDrawableWidth = 0;
  private String outOfOfficeText = "";
  private boolean showOutOfOffice = false;

  public PresenceLocationView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(attrs);
  }

  private void limitToSingleLine() {
    maxLineCount = getMaxLines();
    // getMaxLines() reports unlimited as Integer.MAX_VALUE or -1. The width maths below needs a
    // finite line count.
    if (maxLineCount == Integer.MAX_VALUE || maxLineCount == -1) { // If user is requesting unlimited lines change it to a single line
      maxLineCount = 1;
      setSingleLine();
      setMaxLines(maxLineCount);
    }
  }

  /**
   * Called every time we draw the view. Measures whether the available width can hold the status text
   * plus the suffix text. If ellipsizing is needed, half of the available width is the threshold:
   * If status text and suffix text are both wider than half: ellipsize both to half
   * If only status text is wider than half: ellipsize status text to the remaining width
   * If only suffix text is wider than half: ellipsize suffix text to the remaining width
   */
  private void ellipsizeTexts() {
    // Only runs when the status sits next to a suffix or the mobile icon. A lone status relies on
    // the END ellipsize set in initialize.
    if (!TextUtils.isEmpty(statusText) && (mobileActive || !TextUtils.isEmpty(suffixText))) { // We have text to display and all of it is active, no need to ellipsize if one or more elements is inactive
      TextPaint tp = getPaint();
      float statusWidth = tp.measureText(statusText);
      float suffixWidth = tp.measureText(suffixText);

      // Example: 2 lines × 300 px width − 40 px icon + 1 = 561 px available, so the threshold is
      // 280.5 px.
      float textViewWidth = maxLineCount * getWidth() - getMobileDrawableWidth() + 1;
      float ellipsizeThreshold = textViewWidth / 2;

      if ((statusWidth + suffixWidth) > textViewWidth) {
        CharSequence status = statusText;
        CharSequence suffix = suffixText;
        // Example with 561 px: status 400, suffix 100. Only the status passes the threshold, so it
        // is cut to 561 − 100 = 461 px.
        if (statusWidth > ellipsizeThreshold && suffixWidth > ellipsizeThreshold) {
          status = TextUtils.ellipsize(status, tp, ellipsizeThreshold, TextUtils.TruncateAt.END);
          suffix = TextUtils.ellipsize(suffixText, tp, ellipsizeThreshold, TextUtils.TruncateAt.END);
        } else if (statusWidth > ellipsizeThreshold) {
          status = TextUtils.ellipsize(status, tp,
              (textViewWidth - suffixWidth), TextUtils.TruncateAt.END);
        } else if (suffixWidth > ellipsizeThreshold) {
          suffix = TextUtils.ellipsize(suffix, tp,
              (textViewWidth - statusWidth), TextUtils.TruncateAt.END);
        }
        // True keeps currentText as the full, unellipsized text.
        updateDisplayText(status, suffix, true);
      }
    }
  }

  private String buildSuffix(Contact contact) {
    String suffix = "";
    if (suffixEnabled) {
      String cluster = ContactUtils.getContactLocation(contact);
      if (!TextUtils.isEmpty(cluster)) { // We don't have a cluster yet? skip it
        // Gives a suffix such as " @" plus the cluster. It stays empty when disabled or the
        // cluster is empty.
        suffix = " @" + cluster;
      }
    }
    return suffix;
  }

  /**
   * Used for initializing the View when new instance is created
   */
  private void initialize(@Nullable AttributeSet attrs) {
    setUpAttributes(attrs);

    // Runs after the attributes are read and before the preview, so the preview uses the final
    // line count.
    limitToSingleLine();

    setEllipsize(TextUtils.TruncateAt.END);

    applyEditModePreview();
  }


  private void applyEditModePreview() {
    if (isInEditMode()) {
      statusText = "Available";
      if (TextUtils.isEmpty(statusText)) {
        setVisibility(View.GONE);
      } else {
        setVisibility(View.VISIBLE);

        mobileActive = true;
        suffixEnabled = false;
        suffixText = "@office";

        updateDisplayText(statusText, suffixText, false);
      }
    }
  }

  private int getMobileDrawableWidth() {
    if (mobileActive) {
      // 0 means not yet measured. The width is cached with a 5 dp gap and reused on every draw.
      if (mobileDrawableWidth == 0) {
        Drawable mobileDrawable = ContextCompat.getDrawable(getContext(), mobileDrawableId);
        mobileDrawableWidth = mobileDrawable.getIntrinsicWidth() + DensityUtils.dpToPx(getContext(), 5f);
      }
      return mobileDrawableWidth;
    } else {
      return 0;
    }
  }

  private CharSequence getMobileIconText() {
    if (mobileActive) {
      if (mobileIconText == null) {
        // two space characters at start of string as placeholders for drawable
        String imageReplacementStart = "  ";
        mobileIconText =
            new SpannableString(imageReplacementStart + getContext().getString(R.string.location_publication_mobile_icon_label));

        ImageSpan imageSpan = new ImageSpan(getContext(), mobileDrawableId);
        // The span covers the label, not the two leading spaces, so the image is drawn in place of
        // the label text.
        mobileIconText.setSpan(imageSpan, imageReplacementStart.length(), mobileIconText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      return mobileIconText;
    } else { // Mobile Icon is not active, return empty string instead
      return "";
    }
  }

  private void updateDisplayText(CharSequence publicationText, CharSequence suffixText, boolean isEllipsize) {
    SpannableStringBuilder fullText = new SpannableStringBuilder(publicationText);
    if (!TextUtils.isEmpty(suffixText)) {
      fullText.append(suffixText);
    }
    CharSequence mobileIcon = getMobileIconText();
    if (!TextUtils.isEmpty(mobileIcon)) {
      fullText.append(mobileIcon);
    }

    // Added only when enabled and non-empty. setShowOutOfOffice takes effect on the next text
    // update.
    if (showOutOfOffice && !(TextUtils.isEmpty(outOfOfficeText))) {
      fullText.append(" | ").append(outOfOfficeText);
    }

    // Skips setText when the content is unchanged. An ellipsized result differs from currentText,
    // so it is always set.
    if (!TextUtils.equals(currentText, fullText)) {
      setText(fullText);
      if (!isEllipsize) { // only update current publication text if this string is new and isn't from an ellipsize operation moving existing text around
        currentText = fullText;
      }
    }
  }

  private void setUpAttributes(@Nullable AttributeSet attrs) {
    if (attrs == null) {
      return;
    }

    TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.PresenceLocationView, 0, 0);

    try {
      // Attribute 1 is the mobile drawable and attribute 0 is the hide flag. The array is recycled
      // in finally even if reading fails.
      if (ta.hasValue(1)) {
        mobileDrawableId = ta.getResourceId(1, R.drawable.location_mobile_drawable);
      }

      if (ta.hasValue(0)) {
        hideIfNotVisible = ta.getBoolean(0, true);
      }
    } finally {
      ta.recycle();
    }
  }

  public void setPlainText(String text) {
    // Plain text never shows the suffix or the mobile icon.
    suffixEnabled = false;
    mobileActive = false;
    if (!TextUtils.equals(currentText, text)) {
      setText(text);
      currentText = text;
    }
  }

  public void updateFromContact(Contact emca) {
    // Hidden with no contact, presence disabled, a hidden contact, or invisible presence while
    // hideIfNotVisible is set.
    if (emca == null || ContactUtils.isPresenceEnabled() == false || ContactUtils.isHiddenContact(emca) || (hideIfNotVisible && ContactUtils.isPresenceInvisible(emca))) {
      setVisibility(GONE);
      return;
    }

    statusText = ContactUtils.getStatusText(getContext(), emca);

    if (TextUtils.isEmpty(statusText)) {
      setVisibility(View.GONE);
    } else {
      setVisibility(View.VISIBLE);

      mobileActive = ContactUtils.isOnMobile(emca);
      // The mobile icon and the location suffix never show together.
      suffixEnabled = !mobileActive;
      suffixText = buildSuffix(emca);

      outOfOfficeText = ContactUtils.getOutOfOfficeMessage(emca.getPresence());

      Logger.log(Logger.LoggerModule.JABBER, this, "update ", "outOfOfficeText = " + outOfOfficeText +
              " contact = " + emca.getDisplayName());

      updateDisplayText(statusText, suffixText, false);
    }
  }

  public String getCurrentString() {
    // Same value as getPresenceText(): the full text, never the ellipsized one.
    return currentText == null ? "" : currentText.toString();
  }

  /**
   * Get the last full presence text set on the view, before any ellipsizing.
   *
   * @return String - the last full presence text, or an empty string if none was set.
   */
  public String getPresenceText() {
    return currentText == null ? "" : currentText.toString();
  }

  /**
   * Draws the view and ellipsizes the texts when the current text differs from the last drawn text.
   *
   * @param canvas onDraw canvas
   */
  @Override
  protected void onDraw(final Canvas canvas) {
    super.onDraw(canvas);
    final CharSequence text = getText();
    // Only ellipsize again when the current text differs from the last drawn text
    if (!TextUtils.equals(currentText, drawnText)) {
      drawnText = text;
      ellipsizeTexts();
    }
  }

  // The description always reflects the current presence text
  @Override
  public void setContentDescription(final CharSequence contentDescription) {
    // Ignores the argument so accessibility always reads the full text.
    super.setContentDescription(currentText);
  }

  @Override
  public void setMaxLines(final int maxLines) {
    super.setMaxLines(maxLines);
    // Keeps the width maths in step with the line limit, including the call from
    // limitToSingleLine.
    maxLineCount = maxLines;
  }

  public void setShowOutOfOffice(boolean showOutOfOffice) {
    this.showOutOfOffice = showOutOfOffice;
  }
}
