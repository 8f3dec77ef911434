/*
 * Popup keypad that sends DTMF tones during a call and echoes each sent character in a field that
 * cannot be typed into directly. Every input path appends the character to the field and sends the
 * same character through the conversation delegate. These paths are on-screen buttons, long
 * presses, hardware keys routed through the field's key listener, the key that opened the popup,
 * and a paste dialog. A shared input filter limits the field to digits, A–D in either case, *, #,
 * + and comma, and rejects a whole insertion if any character falls outside that set. Dismissing
 * the popup clears the field.
 */
package com.cisco.jabber.telephony.call.callinprogress;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.utils.ClipboardUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.microsoft.intune.mam.client.content.MAMClipboard;

import java.util.regex.Pattern;

public class DtmfKeypadPopup extends CallPopupWindow
  implements PopupWindow.OnDismissListener, DialogInterface.OnClickListener
{
  private EditText digitsEditText;
  private final TelephonyConversationDelegate conversationDelegate;
  /**
   * Held across events, updated on shift key down and up, so a later 3, 8 or = press can be read
   * as a shifted symbol.
   */
  private boolean shiftPressed = false;

  @SuppressLint("InflateParams")
  public DtmfKeypadPopup(Context context, TelephonyConversationDelegate delegate)
  {
    super(context);
    conversationDelegate = delegate;

    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View contentView = inflater.inflate(R.layout.call_in_progress_keypad, null);
    setupKeypad(contentView);

    this.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
    this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    // A background drawable together with focusable and outside-touchable lets a tap outside
    // dismiss the popup and lets the field receive key events.
    this.setBackgroundDrawable(new ColorDrawable(this.context.getResources().getColor(R.color.color_transparent)));
    this.setContentView(contentView);
    this.setFocusable(true);
    this.setOutsideTouchable(true);
  }

  /**
   * Returns true when the key became a DTMF character, consuming the event, and false to let it
   * pass. With shift held, only 3, 8 and = map to #, * and +; other digits are ignored, while A–D
   * are still handled because the letter check sits outside the shift branch.
   */
  private boolean handleBluetoothKey(int keyCode, KeyEvent event)
  {
    // for shift
    if (event.getAction() == KeyEvent.ACTION_DOWN &&
      (keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT || keyCode == KeyEvent.KEYCODE_SHIFT_LEFT))
    {
      this.shiftPressed = true;
    } else if (event.getAction() == KeyEvent.ACTION_UP &&
      (keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT || keyCode == KeyEvent.KEYCODE_SHIFT_LEFT))
    {
      this.shiftPressed = false;
    }

    if (event.getAction() == KeyEvent.ACTION_DOWN)
    {
      if (shiftPressed)
      {
        if (keyCode == KeyEvent.KEYCODE_3)
        {
          digitsEditText.append("#");
          Logger.debug(Logger.LoggerModule.TELEPHONY, this, "handleKeyboard", "# pressed from BT");
          conversationDelegate.sendDtmf('#');
          return true;
        } else if (keyCode == KeyEvent.KEYCODE_8)
        {
          Logger.debug(Logger.LoggerModule.TELEPHONY, this, "handleKeyboard", "* pressed from BT");
          digitsEditText.append("*");
          conversationDelegate.sendDtmf('*');
          return true;
        } else if (keyCode == KeyEvent.KEYCODE_EQUALS)
        {
          Logger.debug(Logger.LoggerModule.TELEPHONY, this, "handleKeyboard", "+ pressed from BT");
          digitsEditText.append("+");
          conversationDelegate.sendDtmf('+');
          return true;
        }
      } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
      {
        // 0...9
        char c = event.getKeyCharacterMap().getDisplayLabel(keyCode);
        // The character is the key map's display label, so KEYCODE_5 yields '5'.
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "handleKeyboard", c + " pressed from BT");
        digitsEditText.append("" + c);
        conversationDelegate.sendDtmf(c);
        return true;
      }
      // Reached whether or not shift is held; the filter accepts either case of the letter.
      if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_D)
      {
        // a, b, c, d
        char c = event.getKeyCharacterMap().getDisplayLabel(keyCode);
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "handleKeyboard", c + " pressed from BT");
        digitsEditText.append("" + c);
        conversationDelegate.sendDtmf(c);
        return true;
      }
    }
    return false;
  }

  private void setupKeyButton(final String key, ImageButton keypadButton)
  {
    keypadButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        Logger.info(Logger.LoggerModule.TELEPHONY, "CallDTMFKeyboardPopup", "setupKeyButton", "[Jabber].[UI_ACTION].[CLICK]");
        // The append passes through DtmfCharacterFilter, which accepts every button key.
        digitsEditText.append(key);
        conversationDelegate.sendDtmf(key.charAt(0));
      }
    });
  }

  private void setupKeypad(View root)
  {
    digitsEditText = root.findViewById(R.id.extensionNum);
    // The filter runs on every insertion into the field, including each append in this class.
    digitsEditText.setFilters(new InputFilter[]{ new DtmfCharacterFilter() });
    digitsEditText.setOnKeyListener(new View.OnKeyListener()
    {
      public boolean onKey(View v, int keyCode, android.view.KeyEvent event)
      {
       return handleBluetoothKey(keyCode, event);
      }
    });
    digitsEditText.setOnLongClickListener(new View.OnLongClickListener()
    {
      public boolean onLongClick(View v)
      {
        Logger.info(Logger.LoggerModule.TELEPHONY, "CallDTMFKeypadPopup", "keypadEditText",
          "[Jabber].[UI_ACTION].[LONG_CLICK]");

        ClipboardManager service = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The paste dialog is offered only when the clipboard holds a clip. The long click is
        // consumed either way.
        boolean b = MAMClipboard.hasPrimaryClip(service);
        if (b)
        {
          new AlertDialog.Builder(context).setTitle(
            context.getString(R.string.dtmf_paste_tip)).setItems(R.array.dtmf_options,
            DtmfKeypadPopup.this).create().show();
        }
        return true;
      }
    });
    // With no key listener the field cannot be edited by typing; its text changes only through
    // append and setText, while the OnKeyListener above still sees keys.
    digitsEditText.setKeyListener(null);

    digitsEditText.addTextChangedListener(new TextWatcher()
    {
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }

      public void afterTextChanged(Editable s)
      {
        // The field stays hidden from accessibility while empty and is exposed once it holds a
        // character.
        digitsEditText.setImportantForAccessibility(
          digitsEditText.getText().length() > 0 ? View.IMPORTANT_FOR_ACCESSIBILITY_YES :
            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      }
    });

    setupKeyButton("1", (ImageButton)root.findViewById(R.id.n1));
    setupKeyButton("2", (ImageButton)root.findViewById(R.id.n2));
    setupKeyButton("3", (ImageButton)root.findViewById(R.id.n3));
    setupKeyButton("4", (ImageButton)root.findViewById(R.id.n4));
    setupKeyButton("5", (ImageButton)root.findViewById(R.id.n5));
    setupKeyButton("6", (ImageButton)root.findViewById(R.id.n6));
    setupKeyButton("7", (ImageButton)root.findViewById(R.id.n7));
    setupKeyButton("8", (ImageButton)root.findViewById(R.id.n8));
    setupKeyButton("9", (ImageButton)root.findViewById(R.id.n9));
    setupKeyButton("*", (ImageButton)root.findViewById(R.id.star));
    setupKeyButton("0", (ImageButton)root.findViewById(R.id.n0));
    setupKeyButton("#", (ImageButton)root.findViewById(R.id.pound));
    // Returning true consumes the long press, so 0 sends only '+' and star sends only ',' rather
    // than also their normal digit.
    root.findViewById(R.id.n0).setOnLongClickListener(new View.OnLongClickListener()
    {
      public boolean onLongClick(View v)
      {
        Logger.info(Logger.LoggerModule.TELEPHONY, "CallDTMFKeypadPopup", "keypadview:n0",
          "[Jabber].[UI_ACTION].[LONG_CLICK]");
        digitsEditText.append("+");
        conversationDelegate.sendDtmf('+');
        return true;
      }
    });
    root.findViewById(R.id.star).setOnLongClickListener(new View.OnLongClickListener()
    {
      public boolean onLongClick(View v)
      {
        Logger.info(Logger.LoggerModule.TELEPHONY, "CallDTMFKeypadPopup", "keypadview::star",
          "[Jabber].[UI_ACTION].[LONG_CLICK]");
        digitsEditText.append(",");
        conversationDelegate.sendDtmf(',');
        return true;
      }
    });
  }

  public void dismiss()
  {
    Logger.info(Logger.LoggerModule.TELEPHONY, "CallDTMFKeyboardPopup", "dismiss::keypadPopup", "[Jabber].[UI_ACTION].[CLICK]");
    // Clearing happens only while showing, and the next show starts with an empty field.
    if (isShowing())
    {
      digitsEditText.setText("");
      super.dismiss();
    }
  }

  /**
   * show dtmf popup horizontally centered above the given view
   * @param toShow location's view to show the popup above
   * @param event keyboard key event which shown this popup
   */
  public void showAboveOf(View toShow, KeyEvent event)
  {
    Logger.debug(Logger.LoggerModule.TELEPHONY, this, "showAboveOf", "show keypad popup");

    // calculate the layout of the popup and show it
    int popupInitialOffsetArray[] = new int[2];
    toShow.getLocationInWindow(popupInitialOffsetArray);

    getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    // Centers horizontally and places the popup's bottom at the view's top: a view at (100, 800)
    // and 200 wide with a 120×300 popup gives x = 100 + 40 = 140 and y = 800 − 300 = 500.
    popupInitialOffsetArray[0] += (toShow.getWidth() - getContentView().getMeasuredWidth()) / 2;
    popupInitialOffsetArray[1] -= getContentView().getMeasuredHeight();

    // With no gravity the offsets are used as plain window coordinates.
    showAtLocation(toShow, Gravity.NO_GRAVITY, popupInitialOffsetArray[0], popupInitialOffsetArray[1]);
    update();

    // search the keyboard keypressed
    if (event == null)
    {
      return;
    }
    int keyCode = event.getKeyCode();
    // Only digits and A–D from the opening key are replayed; shifted symbols are not.
    if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) ||
      (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_D))
    {
      char label = event.getKeyCharacterMap().getDisplayLabel(keyCode);
      // Appending through getText() still goes through the input filter.
      digitsEditText.getText().append(label);
      conversationDelegate.sendDtmf(label);
      digitsEditText.requestFocus();
    }
  }

  /**
   * `which` is ignored, so any item in the paste dialog appends the clipboard text and sends it as
   * one DTMF string. Null clipboard text, or text holding any non-DTMF character, does nothing.
   */
  public void onClick(DialogInterface dialog, int which)
  {
    CharSequence clipText = ClipboardUtils.getClipboardText(this.context);
    // The filter returns null only when every character is allowed, so "123#" is accepted and
    // "12-3" is rejected by '-'. Passing null for dest is fine because the filter never reads it.
    if (clipText != null && new DtmfCharacterFilter().filter(clipText, 0, clipText.length(), null, 0, 0) == null)
    {
      digitsEditText.append(clipText);
      // The whole clip is sent as one DTMF string, wrapped by toSecureBuffer, rather than
      // character by character.
      conversationDelegate.sendDtmfString(JabberUtils.toSecureBuffer(clipText));
    }
  }

  public void onDismiss()
  {
    Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onDismiss", "on Dismiss listener ");
  }

  /**
   * Returns "" to drop the entire inserted range when any character fails, and null to keep it
   * unchanged; an empty range returns null. Example: inserting "9A" keeps both characters, while
   * "9X" drops both.
   */
  private static class DtmfCharacterFilter implements InputFilter
  {
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
      int index = start;
      while (index < end)
      {
        String tmp = String.valueOf(source.charAt(index));
        // The class allows digits, #, *, A–D in upper and lower case, + and comma, and each single
        // character must match it in full.
        Pattern pattern = Pattern.compile("[1234567890#\\*ABCDabcd\\+,]");
        if (!pattern.matcher(tmp).matches())
        {
          return "";
        }
        ++index;
      }
      return null;
    }
  }
}
