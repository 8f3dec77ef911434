/*
 * Fragment that works as a search box. onInflate keeps the XML attributes, and onViewCreated binds
 * the edit text and buttons, applies those attributes and sets the first button state. Each text
 * change, whether typed, cleared or set in code, refreshes the clear and voice buttons and passes
 * the text to the TextChangeListener. The voice button starts a speech recognizer, and its first
 * result becomes the query.
 */
package com.cisco.jabber.system.widgets;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;

import java.util.List;

import app.platform.ComponentStateManager;

public class SearchView extends Fragment {
    /**
     * Registered in a field initializer because activity-result launchers must be registered
     * before the fragment is created.
     */
    private final ActivityResultLauncher<Intent> speechLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onSpeechResult);
    /**
     * Asks the recognizer for a single result, the one onSpeechResult uses.
     */
    private final Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final int id = view.getId();
            if (id == R.id.search_clear_btn) {
                // Clearing goes through setText, so the watcher fires and the listener sees the
                // empty query.
                SearchView.this.searchEditText.setText("");
            } else if (id == androidx.biometric.R.id.search_voice_btn) {
                speechLauncher.launch(speechIntent);
            }
        }
    };
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(final Editable s) {
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                      final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before,
                                  final int count) {
            // The buttons depend on whether the query is empty, so they are refreshed on every
            // change.
            updateClearButton();
            updateVoiceButton();

            if (textChangeListener != null) {
                textChangeListener.onQueryChanged(s);
            }
        }
    };
    private CharSequence hint;
    private Drawable hintIcon;
    private boolean voiceEnabled = true;
    private EditText searchEditText;
    private ImageButton clearButton;
    private ImageButton voiceButton;
    /**
     * Set by onInflate, then used and cleared by applyAttributes.
     */
    private AttributeSet pendingAttributes;
    private TextChangeListener textChangeListener;

    private CharSequence buildHint() {
        // The hint starts with one space covered by an ImageSpan, so the icon is drawn before the
        // text; an icon with "Search" gives " Search", with the space drawn as the icon.
        final SpannableStringBuilder sb = new SpannableStringBuilder();
        if (hintIcon != null) {
            sb.append(" ");
            sb.setSpan(new ImageSpan(hintIcon), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return sb.append(TextUtils.isEmpty(hint) ? "" : hint);
    }

    private boolean isQueryEmpty() {
        return TextUtils.isEmpty(getText());
    }

    private void onSpeechResult(final ActivityResult result) {
        // Cancelled or empty recognitions leave the query unchanged.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            return;
        }

        final List<String> recognizedWords = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (recognizedWords == null || recognizedWords.isEmpty()) {
            return;
        }

        setQuery(recognizedWords.get(0));
    }

    private void setHintIcon(final Drawable icon) {
        // Passing the same icon again does nothing, so the hint is not rebuilt.
        if (hintIcon != icon) {
            hintIcon = icon;

            if (hintIcon != null) {
                // Bounds scale with the text, so a 20 px text size gives a 30 x 30 px icon; an
                // ImageSpan needs bounds to draw.
                hintIcon.setBounds(0, 0, (int) (searchEditText.getTextSize() * 1.5), (int) (searchEditText.getTextSize() * 1.5));
            }

            updateHint();
        }
    }

    private void setCursorPosition(final CharSequence text) {
        // A disabled editor keeps the cursor at the start; an enabled one moves it to the end,
        // which is 3 for "abc".
        if (!searchEditText.isEnabled()) {
            searchEditText.setSelection(0);
        } else {
            searchEditText.setSelection(!TextUtils.isEmpty(text) ? text.length() : 0);
        }
    }

    private void applyAttributes() {
        // Needs bindViews to have run, since the cases write to the bound views.
        final TypedArray styledAttrs = getActivity().obtainStyledAttributes(pendingAttributes,
                R.styleable.SearchView);
        final int numAttrs = styledAttrs.getIndexCount();
        // Only attributes present in the XML are visited; indexes are positions in
        // R.styleable.SearchView, and any other index is ignored.
        for (int i = 0; i < numAttrs; i++) {
            final int attr = styledAttrs.getIndex(i);
            switch (attr) {
                case 12:
                    clearButton.setImageDrawable(styledAttrs.getDrawable(attr));
                    break;
                case 36:
                    voiceButton.setImageDrawable(styledAttrs.getDrawable(attr));
                    break;
                case 17:
                    if (!styledAttrs.getBoolean(attr, true)) {
                        searchEditText.setBackgroundResource(0);
                    }
                    break;
                case 23:
                    searchEditText.setTextColor(styledAttrs.getColorStateList(attr));
                    break;
                case 28:
                    searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            styledAttrs.getDimensionPixelSize(attr, 15));
                    break;
                case 25:
                    searchEditText.setHintTextColor(styledAttrs.getColorStateList(attr));
                    break;
                case 27:
                    setHintText(styledAttrs.getText(attr));
                    break;
                case 26:
                    setHintIcon(styledAttrs.getDrawable(attr));
                    break;
                default:
                    break;
            }
        }

        styledAttrs.recycle();
        // Cleared after use, so the attributes are applied once.
        pendingAttributes = null;
    }

    private void bindViews(final View view) {
        searchEditText = view.findViewById(androidx.biometric.R.id.search_src_text);
        clearButton = view.findViewById(R.id.search_clear_btn);
        voiceButton = view.findViewById(androidx.biometric.R.id.search_voice_btn);

        clearButton.setOnClickListener(clickListener);
        voiceButton.setOnClickListener(clickListener);

        searchEditText.addTextChangedListener(textWatcher);
    }

    private void updateClearButton() {
        // The clear button shows only for a non-empty query in an enabled editor.
        clearButton.setVisibility(isInputEnabled() && !isQueryEmpty() ? View.VISIBLE :
                View.GONE);
    }

    private void updateHint() {
        searchEditText.setHint(buildHint());
    }

    private void updateVoiceButton() {
        // The voice button shows only when voice is on, the editor is enabled, the query is empty
        // and some activity can handle the speech intent, so typing swaps it for the clear button.
        voiceButton.setVisibility(voiceEnabled && isInputEnabled() && isQueryEmpty()
                && ComponentStateManager.resolveIntentActivity(getActivity().getPackageManager(),
                speechIntent,
                PackageManager.MATCH_DEFAULT_ONLY) != null ? View.VISIBLE :
                View.GONE);
    }

    /**
     * @return The {@link EditText} wrapped by the view.
     */
    public EditText getEditText() {
        return searchEditText;
    }

    public String getQuery() {
        // Leading and trailing spaces are dropped, so "  bob " becomes "bob".
        return getText().toString().trim();
    }

    /**
     * @return The text wrapped by the editor.
     */
    public CharSequence getText() {
        return searchEditText.getText();
    }

    public boolean isInputEnabled() {
        return searchEditText.isEnabled();
    }

    public void setInputEnabled(final boolean enabled) {
        searchEditText.setEnabled(enabled);
        // Enabling or disabling leaves the text as it is, so the watcher does not fire, and the
        // buttons and cursor are refreshed here instead.
        updateClearButton();
        updateVoiceButton();
        setCursorPosition(getText());
    }

    public void setTextChangeListener(final TextChangeListener listener) {
        textChangeListener = listener;
    }

    /**
     * Sets the query text to the given value.
     *
     * @param text The query text.
     */
    public void setQuery(final CharSequence text) {
        // Goes through the text watcher, so the buttons update and the listener is notified.
        searchEditText.setText(text);
        setCursorPosition(text);
    }

    public void setHintText(final CharSequence hint) {
        if (!TextUtils.equals(this.hint, hint)) {
            this.hint = hint;

            updateHint();
        }
    }

    /**
     * Set text without triggering a listener callback.
     *
     * @param text Text to place in the search editor.
     */
    public void setQuerySilently(final CharSequence text) {
        final TextChangeListener currentListener = textChangeListener;
        // The watcher still refreshes the buttons; only the listener call is skipped while it is
        // null.
        textChangeListener = null;
        setQuery(text);
        textChangeListener = currentListener;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_view, container, false);
    }

    @Override
    public void onInflate(final Activity activity, final AttributeSet attrs,
                          final Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        // The attributes are kept until the views exist, and are applied in onViewCreated.
        pendingAttributes = attrs;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        bindViews(view);
        // Views must be bound before the attributes touch them, and the buttons are set here
        // because no text change has fired yet.
        applyAttributes();
        updateClearButton();
        updateVoiceButton();
        searchEditText.requestFocus();
    }

    public interface TextChangeListener {
        /**
         * Receives the full text as it stands after each change.
         */
        void onQueryChanged(CharSequence query);
    }
}
