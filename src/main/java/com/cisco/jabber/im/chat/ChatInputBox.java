/*
 * Extends the themed chat text field with four additions: an optional colored border,
 * accessibility text for spans, a switch that blocks paste and selection actions, and image intake
 * from keyboards and the clipboard. Images committed by an input method are wrapped into a
 * ContentInfoCompat and passed to ViewCompat.performReceiveContent. Like pasted content, they then
 * reach the ContentReceiver registered in initView, which collects the content URIs and hands them
 * to the KeyboardInputListener. On every draw, the border is painted over the text with
 * borderPaint, whose color the setters change.
 */
package com.cisco.jabber.im.chat;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;

import app.ui.ThemedEditText;
import app.ui.emoticons.AccessibilitySpanUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.utils.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ChatInputBox extends ThemedEditText {
    /**
     * When false, context menu actions and long clicks are consumed before they reach the base
     * class.
     */
    private boolean pasteEnabled = true;
    private String[] acceptedMimeTypes;
    private final Paint borderPaint = new Paint();
    /**
     * Receives URI lists from ContentReceiver; if it is null, received URIs are dropped.
     */
    private ChatInputBox.KeyboardInputListener keyboardInputListener;

    public ChatInputBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        borderPaint.setColor(Color.TRANSPARENT);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The stroke width comes from a dimension resource; the style is stroke-only, so only the
        // outline is painted.
        borderPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.padding_small));

        acceptedMimeTypes = new String[]{"image/*"};

        // Accept image content committed from the keyboard or pasted
        ViewCompat.setOnReceiveContentListener(this, acceptedMimeTypes, new ContentReceiver());

    }

    /**
     * Uses reflection to reach TextView's private mEditor field and set the editor's
     * mInsertionControllerEnabled flag to false, so the insertion handle used to place a paste
     * cursor is not offered. A missing field or an access error is logged and ignored; a missing
     * Editor class is thrown to the caller.
     */
    @SuppressLint({"DiscouragedPrivateApi", "PrivateApi"})
    private void disableTextInsertion() throws ClassNotFoundException {
        try {
            //Get the editor instance from TextView
            Field field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object editor = field.get(this);

            //Get Editor class
            Class<?> edClass = Class.forName("android.widget.Editor");

            //Override mInsertionControllerEnabled
            Field ef = edClass.getDeclaredField("mInsertionControllerEnabled");
            ef.setAccessible(true);
            ef.set(editor, false);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            Logger.error(Logger.LoggerModule.CONVERSATION, this, "disable insertion",
                    "Exception? = %s", e);
        }
    }

    public void clearBorderColor() {
        borderPaint.setColor(Color.TRANSPARENT);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Drawn after super.draw so the border lies on top of the text and background; while the
        // color is TRANSPARENT it leaves no mark.
        canvas.drawRect(0, 0, getWidth(), getHeight(), borderPaint);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Empty text keeps the platform's default node text.
        if (TextUtils.isEmpty(getText())) {
            return;
        }

        Editable editable = getText();
        if (editable != null) {
            // Replaces the node text with the text AccessibilitySpanUtils derives from the
            // editable's spans.
            CharSequence descSpanned = AccessibilitySpanUtils.getAccessibilityText(editable);
            info.setText(descSpanned);
        }
    }

    @Nullable
    @Override
    public InputConnection onMAMCreateInputConnection(@NonNull EditorInfo outAttrs) {
        InputConnection ic = super.onMAMCreateInputConnection(outAttrs);

        // When the base class offers no input connection, no content types are advertised.
        if (ic == null) {
            return null;
        }
        // Tells the keyboard which content types it may commit.
        EditorInfoCompat.setContentMimeTypes(outAttrs, acceptedMimeTypes);
        return InputConnectionCompat.createWrapper(ic, outAttrs, (inputContentInfo, flags, opts) -> {
            // Read permission is requested only when the keyboard sets the grant flag; if the
            // request throws, returning false refuses the commit.
            if ((flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                try {
                    inputContentInfo.requestPermission();
                } catch (Exception e) {
                    return false;
                }
            }
            ClipData clip = new ClipData(inputContentInfo.getDescription(),
                    new ClipData.Item(inputContentInfo.getContentUri()));
            ContentInfoCompat payload = new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD)
                    .setLinkUri(inputContentInfo.getLinkUri()).setExtras(opts).build();
            // performReceiveContent returns whatever part of the payload no listener consumed, so
            // the commit counts as handled only when that result is null.
            return ViewCompat.performReceiveContent(this, payload) == null;
        });
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);
        if (TextUtils.isEmpty(getText())) {
            return;
        }
        // Only the last entry of the event text is rewritten, and only when it carries spans.
        List<CharSequence> eventTextList = event.getText();
        if (eventTextList != null) {
            int eventListSize = eventTextList.size();
            CharSequence charSequence = eventTextList.get(eventListSize - 1);
            if (charSequence instanceof Spannable) {
                CharSequence descSpanned = AccessibilitySpanUtils.getAccessibilityText(charSequence);
                eventTextList.set(eventTextList.size() - 1, descSpanned);
            }
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // When paste is disabled, every menu item id returns true without calling super, so cut,
        // copy, paste and select all do nothing.
        return !pasteEnabled || super.onTextContextMenuItem(id);
    }

    @Override
    public boolean performLongClick() {
        // Likewise, a long click is reported as handled without starting selection or the paste
        // menu.
        return !pasteEnabled || super.performLongClick();
    }

    public void setColorFilter(@ColorRes int color) {
        borderPaint.setColor(ResourcesCompat.getColor(getResources(), color, getContext().getTheme()));
    }

    public void setKeyBoardInputCallbackListener(KeyboardInputListener listener) {
        this.keyboardInputListener = listener;
    }

    /**
     * Disabling also removes the insertion handle and installs an action-mode callback whose
     * onCreateActionMode returns false, so no selection toolbar appears. Re-enabling only resets
     * the flag; the reflective change and the callback stay in place.
     */
    public void setPasteEnabled(boolean pasteEnabled) {
        Logger.debug(Logger.LoggerModule.CONVERSATION, this, "setPasteEnabled",
                "paste enabled:" + this.pasteEnabled);
        this.pasteEnabled = pasteEnabled;

        if (!pasteEnabled) {
            try {
                disableTextInsertion();
            } catch (ClassNotFoundException e) {
                Logger.error(Logger.LoggerModule.CONVERSATION, this, "touch chat box",
                        "Exception? = %s", e);
            }
            setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {

                }
            });
        }
    }

    public interface KeyboardInputListener {
        /**
         * Notifies the listener of content URIs received by the input box
         */
        void onContentReceived(@NonNull List<Uri> uriList);
    }

    public class ContentReceiver implements OnReceiveContentListener {
        private static boolean hasUri(ClipData.Item item) {
            return item.getUri() != null;
        }

        @Nullable
        @Override
        public ContentInfoCompat onReceiveContent(@NonNull View view, @NonNull ContentInfoCompat payload) {
            // Splits the payload into items that carry a URI and the rest, so text-only clips end
            // up in remaining.
            Pair<ContentInfoCompat, ContentInfoCompat> split = payload.partition(item -> hasUri(item));
            ContentInfoCompat uriContent = split.first;
            ContentInfoCompat remaining = split.second;
            if (uriContent != null) {
                ClipData clip = uriContent.getClip();
                List<Uri> uriList = new ArrayList<>();
                // Collects every item's URI; the partition above means none of them is null here.
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri item = clip.getItemAt(i).getUri();
                    uriList.add(item);
                }
                if (keyboardInputListener != null && !uriList.isEmpty()) {
                    keyboardInputListener.onContentReceived(uriList);
                }
            }
            // Returning the non-URI part lets the view's default handling insert that text as
            // usual. The URI part counts as consumed even when no listener is set.
            return remaining;
        }
    }

}
