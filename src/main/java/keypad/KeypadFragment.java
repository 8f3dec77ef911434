/*
 * Runs a phone keypad screen where the user types a number or picks one from contacts and places a
 * call, and it swaps between the dial pad and a hint area according to the telephony feature set's
 * status. onAttach fetches the controller and feature set. onViewCreated binds the views and key
 * handlers through setupViews, then refreshes. onResume registers this fragment as a status
 * listener and refreshes, and onPause unregisters it. updateUI maps the status to showConnecting,
 * showDialpad or showHintState, and showHintState uses updateForStatus to build one error hint
 * from a message plus a clickable action span. The field's text is persisted as keypad input on
 * destroy and read back when the dial pad is shown, while a placed number is stored separately so
 * an empty Call press can recall it.
 */
package keypad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.E911NotificationActivity;
import com.cisco.jabber.jcf.telephonyservicemodule.CallPreservationEvent;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversation;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.featuresets.TelephonyFeatureSet;
import com.cisco.jabber.service.telephony.CallLauncher;
import com.cisco.jabber.service.telephony.CallStateListener;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.setting.SettingId;
import com.cisco.jabber.setting.SettingsActivity;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.NetworkUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.IntentUtils;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;

import app.startup.BaseFragment;
import app.startup.ToastHelper;

import app.compat.KeyboardUtils;
import app.compat.ViewUtils;
import app.ui.links.ColoredLinkSpan;

/**
 * Implements the status listener so the feature set can push changes; only notifyStatusChanged
 * reacts, and the registration lasts from onResume to onPause.
 */
public class KeypadFragment extends BaseFragment implements TelephonyFeatureSet.TelephonyStatusListener {
    private LinearLayout emptyArea;
    private LinearLayout dialpad;
    private LinearLayout dialpadFields;
    private EditText phoneNumberInput;
    private TableLayout dialKeypad;
    private ImageView hintIcon;
    private ProgressBar hintProgress;
    private TextView hintText;
    /**
     * Number carried between the field and storage: it is filled from the persisted keypad input
     * when status 2001 arrives, set to the trimmed number on a Call press, and overwritten from
     * the field in onDestroy.
     */
    private String savedNumber;
    private View backButton;
    /**
     * Handler bound to the constructing thread's looper; it holds the delayed keyboard show from
     * onResume, and onPause removes all of its callbacks and messages.
     */
    private final Handler handler = new Handler();
    private TelephonyController telephonyController;
    private TelephonyFeatureSet telephonyFeature;
    /**
     * Click flags of a key saved at hover enter and restored at hover exit; the two fields are
     * fragment-wide, so every key's hover listener writes to the same pair.
     */
    private boolean wasClickable;
    private boolean wasLongClickable;
    /**
     * Set in onViewCreated and read by every key's hover listener to check whether touch
     * exploration is on.
     */
    private AccessibilityManager accessibilityManager;
    /**
     * Launcher for the contact picker that the search button starts; the picker's result is passed
     * to onContactPicked.
     */
    private final ActivityResultLauncher<Intent> contactPicker = registerActivityResult(this::onContactPicked);

    /**
     * Picks one of three text sizes for the number field: the empty size when there is no text,
     * otherwise the normal size, or the shrunk size when the text would not fit at the normal
     * size.
     */
    private void adjustNumberTextSize(String number) {
        if (TextUtils.isEmpty(number)) {
            phoneNumberInput.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.keypad_phone_number_empty_size));
            return;
        }

        // Resets to the normal size first, so the text size copied into the measuring paint below
        // is always the normal one, whatever size an earlier call left behind.
        phoneNumberInput.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.keypad_phone_number_normal_size));
        // Measures with a copy of the field's paint, so setting the measuring text size leaves the
        // field's own paint alone.
        Paint paint = new Paint();
        paint.set(phoneNumberInput.getPaint());
        paint.setTextSize(phoneNumberInput.getTextSize());
        // Usable width inside the horizontal padding; before layout this is zero or negative,
        // which is why callers go through fitNumberText.
        int numberWidth = phoneNumberInput.getWidth()
                - phoneNumberInput.getPaddingLeft()
                - phoneNumberInput.getPaddingRight();
        int textWidth = (int) paint.measureText(number);
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "measure text", "text size = %s, edittext = %s",
                textWidth, numberWidth);
        // Shrinks when fewer than 3 pixels of room remain, or when the text overflows. For
        // example, a 300 px width with 298 px of text leaves 2 and gets the shrunk size, while 296
        // px leaves 4 and keeps the normal size. There is only one shrink step, and the text is
        // not measured again at the shrunk size.
        if ((numberWidth - textWidth) < 3) {
            phoneNumberInput.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.keypad_phone_number_shrinked_size));
        }
    }

    /**
     * The text watcher reacts to this, disabling the back button and refitting the empty size.
     */
    private void clearNumber() {
        phoneNumberInput.setText("");
    }

    /**
     * Inserts a key's text at the selection start. A negative start means the field has no cursor,
     * so setTextIsSelectable(true) is called and the start is read again; nothing is inserted if
     * it is still negative.
     */
    private void insertAtCursor(String value) {
        if (phoneNumberInput.getSelectionStart() < 0) {
            phoneNumberInput.setTextIsSelectable(true);
        }

        int selectionPosition = phoneNumberInput.getSelectionStart();
        if (selectionPosition >= 0) {
            // Uses only the selection start, so a selected range is not replaced; the new text
            // goes in before it.
            phoneNumberInput.getText().insert(selectionPosition, value);
        }
    }

    /**
     * Used by the registered-elsewhere hint. With a network it asks the feature set to select
     * softphone mode; without one it shows the no-network toast and does nothing else.
     */
    private void forceConnect() {
        boolean network = NetworkUtils.isNetworkConnectionAvailable();
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "forceConnect", "net work = %b", network);
        if (network) {
            JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet().selectSoftphoneMode();
        } else {
            ToastHelper.makeToastFromResource(getActivity(), R.string.no_network_conn_text96,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds the view fields and wires every input handler. The show methods and updateUI use these
     * fields, so this must run first, as it does in onViewCreated.
     */
    private void setupViews(View rootView) {
        emptyArea = ViewUtils.findView(rootView, R.id.setting_telephony_empty_area);
        hintProgress = ViewUtils.findView(rootView, R.id.setting_telephony_hint_progress);
        hintIcon = ViewUtils.findView(rootView, R.id.setting_telephony_hint_icon);
        hintText = ViewUtils.findView(rootView, R.id.setting_telephony_hint_text);
        phoneNumberInput = ViewUtils.findView(rootView, R.id.keynum_input);
        dialpadFields = ViewUtils.findView(rootView, R.id.dialpad_fields);
        dialpad = ViewUtils.findView(rootView, R.id.dialpad);
        dialKeypad = ViewUtils.findView(rootView, R.id.dial_keypad);

        // Keeps the back button and the text size in step with every change, whether the text was
        // typed, inserted by a key, set from a contact, restored or cleared.
        phoneNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text can change while the fragment is not attached, and fitNumberText reaches
                // getResources, which needs an attached fragment.
                if (!isAdded()) {
                    return;
                }
                // Back is enabled exactly when there is text to delete.
                backButton.setEnabled(!TextUtils.isEmpty(s));
                fitNumberText(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Each call gives one key its click, hover and accessibility behaviour, passing the
        // character the key inserts, the key's view id and a raw tone resource.
        setupDialKey("1", R.id.n1, R.raw.dtmf1);
        setupDialKey("2", R.id.n2, R.raw.dtmf2);
        setupDialKey("3", R.id.n3, R.raw.dtmf3);
        setupDialKey("4", R.id.n4, R.raw.dtmf4);
        setupDialKey("5", R.id.n5, R.raw.dtmf5);
        setupDialKey("6", R.id.n6, R.raw.dtmf6);
        setupDialKey("7", R.id.n7, R.raw.dtmf7);
        setupDialKey("8", R.id.n8, R.raw.dtmf8);
        setupDialKey("9", R.id.n9, R.raw.dtmf9);
        setupDialKey("*", R.id.star, R.raw.dtmfstar);
        setupDialKey("0", R.id.n0, R.raw.dtmf0);
        setupDialKey("#", R.id.pound, R.raw.dtmfpound);

        // Long press on 0 inserts a plus sign; returning true consumes the press, so the key's
        // click handler does not also insert a 0.
        dialpad.findViewById(R.id.n0).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Logger.info(Logger.LoggerModule.TELEPHONY, "KeypadFragment", "dialPad::n0", "[Jabber].[UI_ACTION].[LONG_CLICK]");
                insertAtCursor("+");
                return true;
            }
        });
        // Long press on star inserts a comma and consumes the press in the same way.
        dialpad.findViewById(R.id.star).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Logger.info(Logger.LoggerModule.TELEPHONY, "KeypadFragment", "dialPad::star", "[Jabber].[UI_ACTION].[LONG_CLICK]");
                insertAtCursor(",");
                return true;
            }
        });

        // A tap deletes the character before the cursor, and a long press clears the whole number.
        backButton = dialpadFields.findViewById(R.id.keypad_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteLastDigit();
            }
        });
        backButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clearNumber();
                Logger.info(Logger.LoggerModule.TELEPHONY, "KeypadFragment", "buttonBack", "[Jabber].[UI_ACTION].[LONG_CLICK]");
                return true;
            }
        });

        // An empty field is filled, not dialed: first from savedNumber, else from the number last
        // placed from this keypad. A second press then dials what was filled in.
        dialpad.findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info(Logger.LoggerModule.TELEPHONY, "KeypadFragment", "buttonCall", "[Jabber].[UI_ACTION].[CLICK]");
                String number = phoneNumberInput.getText().toString();
                if (number.length() == 0) {
                    if (savedNumber != null && savedNumber.length() > 0) {
                        phoneNumberInput.setText(savedNumber);
                        phoneNumberInput.setSelection(savedNumber.length());
                        return;
                    } else {
                        // Falls back to the number stored by setPreviousKeypadNumber after the
                        // last successful call from here.
                        String contactNumber = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().getPreviousKeypadNumber();
                        phoneNumberInput.setText(contactNumber);
                        phoneNumberInput.setSelection(contactNumber.length());
                        return;
                    }
                }
                // Trims before validating and storing, so leading or trailing spaces neither fail
                // validation nor end up saved.
                number = number.trim();
                savedNumber = number;
                // Checks run in this order, and only the first one that fails shows a toast: the
                // address format, a call reported by CallStateListener, then a preservation event
                // on the active conversation.
                if (!isValidAddress(savedNumber)) {
                    ToastHelper.makeToastFromText(getActivity(),
                            getText(R.string.invalid_address_format), Toast.LENGTH_LONG).show();
                } else if (CallStateListener.isInCall()) {
                    ToastHelper.makeToastFromText(getActivity(),
                            getText(R.string.call_unable_to_make_call_native_mobile_call_active),
                            Toast.LENGTH_LONG).show();
                } else if (isCallPreservationActive()) {
                    ToastHelper.makeToastFromText(getActivity(),
                            getText(R.string.call_unable_to_make_call_call_preservation),
                            Toast.LENGTH_LONG).show();
                } else {
                    // A number that the controller routes to the native dialer goes to
                    // CallLauncher.handleEmergencyNumber with only the activity, and it is not
                    // stored or cleared.
                    if (telephonyController.shouldUseNativeDialer(number)) {
                        CallLauncher.handleEmergencyNumber(getActivity());
                    } else {
                        // Check if we can make calls
                        if (telephonyController.canMakeCall()) {
                            // After the call is launched, the number is stored for recall, the
                            // field is cleared and the hosting activity is finished.
                            CallLauncher.callNumber(getActivity(), number);
                            JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().setPreviousKeypadNumber(number);
                            // Because the field is cleared before finish, the keypad input saved
                            // by onDestroy is empty, so the dialed number is not put back into the
                            // field next time.
                            phoneNumberInput.setText("");

                            getBaseActivity().finish();
                        } else {
                            ToastHelper.makeToastFromText(getActivity(), getText(R.string.call_max_supported_calls_reached_msg),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        // Opens the system picker limited to phone-number entries; the isAdded check stops a
        // launch from a detached fragment.
        View search = dialpadFields.findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info(Logger.LoggerModule.TELEPHONY, "KeypadFragment", "buttonSearch", "[Jabber].[UI_ACTION].[CLICK]");
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(Contacts.CONTENT_URI, Phone.CONTENT_TYPE);
                if (isAdded()) {
                    IntentUtils.launchSafely(contactPicker, intent);
                }
            }
        });
    }

    /**
     * True when the active conversation reports any preservation event other than None; when there
     * is no active conversation, the result counts as None and is false.
     */
    private boolean isCallPreservationActive() {
        TelephonyConversation currentConversation = telephonyController.getActiveConversation();
        CallPreservationEvent preservationEvent = currentConversation != null ?
                currentConversation.getCallPreservationEvent() : CallPreservationEvent.None;
        return preservationEvent != CallPreservationEvent.None;
    }

    /**
     * Accepts a SIP URI as it is, or a plain dial string. For a dial string all whitespace is
     * removed, and what remains must be one or more digits, ASCII letters, *, +, # or commas. For
     * example, '+1 555 0100' is checked as '+15550100' and matches, while '555-0100' does not
     * match the pattern because of the dash.
     */
    private boolean isValidAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }

        if (JabberUtils.isValidSipUri(address)) {
            return true;
        } else if (address.replaceAll("\\s+", "").matches("[0-9a-zA-Z*+#,]+")) {
            return true;
        }

        return false;
    }

    /**
     * Reads the picked phone number: the last path segment of the returned URI is used as the
     * Phone _ID in a query on the phone table. Any exception is logged and leaves the number
     * empty, and finally closes the cursor whether or not the query succeeded.
     */
    private void onContactPicked(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            String phoneNumber = "";
            Cursor cursor = null;
            try {
                Intent data = result.getData();
                // Get the URI that points to the selected contact
                Uri contactUri = data.getData();
                String lastSegment = contactUri.getLastPathSegment();
                // The query goes through MAMContentResolverManagement, not through the content
                // resolver's own query method.
                cursor = MAMContentResolverManagement.query(requireActivity().getContentResolver(), Phone.CONTENT_URI, null,
                        Phone._ID + "=?", new String[]{lastSegment}, null);
                // If the cursor returned is valid, get the phone number
                if (cursor != null) {
                    int numberColumnIndex = cursor.getColumnIndex(
                            Phone.NUMBER);
                    // Only the first matching row is read; with no rows the number stays empty.
                    if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                        phoneNumber = cursor.getString(numberColumnIndex);
                    }
                    Logger.debug(Logger.LoggerModule.TELEPHONY, this, "registerForActivityResult",
                            "Contact picker - phoneNumber retrived: %s ", phoneNumber);
                }
            } catch (Exception ex) {
                Logger.debug(Logger.LoggerModule.TELEPHONY, this, "registerForActivityResult",
                        "Exception querying native contact in keypad: %s ", ex);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            // Strips every character that is not a digit, #, comma, whitespace, * or +; for
            // example '(555) 010-0100' becomes '555 0100100'. Letters are dropped here even though
            // isValidAddress would accept them.
            if (!TextUtils.isEmpty(phoneNumber)) {
                // keep only digits, #, comma, whitespace, * and +
                phoneNumber = phoneNumber.replaceAll("[^0-9#,\\s\\*\\+]", "");
                Logger.debug(Logger.LoggerModule.TELEPHONY, this, "registerForActivityResult",
                        "setText retrived: %s ", phoneNumber);
                phoneNumberInput.setText(phoneNumber);
                phoneNumberInput.setSelection(phoneNumber.length());
            } else {
                Logger.debug(Logger.LoggerModule.TELEPHONY, this, "registerForActivityResult",
                        " phoneNumber retrived ");
                // A picked entry with no number clears the field, so the previous text is not left
                // in place.
                phoneNumberInput.setText("");
            }
        } else {
            // A cancelled or failed pick leaves the field untouched.
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "registerForActivityResult",
                    "Warning: activity result not ok");
        }
    }

    /**
     * Used by the reconnect and secure-phone hints. With a network it asks the telephony
     * controller to reconnect; without one it shows the no-network toast.
     */
    private void reconnect() {
        boolean network = NetworkUtils.isNetworkConnectionAvailable();
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "reconnect", "net work = %b", network);
        if (network) {
            JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().reconnect();
        } else {
            ToastHelper.makeToastFromResource(getActivity(), R.string.no_network_conn_text96,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opened from the clickable span in the E911 error hint.
     */
    private void showE911Notification() {
        Intent intent = new Intent(getActivity(), E911NotificationActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Hides the pad and shows the hint area, then fills the hint from the feature set's error code
     * rather than from its status.
     */
    private void showHintState() {
        emptyArea.setVisibility(View.VISIBLE);
        dialpad.setVisibility(View.GONE);
        updateForStatus(telephonyFeature.getError());
    }

    /**
     * Wires one key: accessibility role, click to insert and play a tone, and hover handling for
     * touch exploration.
     */
    private void setupDialKey(final String number, final int resourceId, final int toneResId) {
        View view = dialpad.findViewById(resourceId);
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(@NonNull View host,
                                                          @NonNull AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // An empty class name leaves accessibility services with no widget type to read
                // out for the key, only its label.
                info.setClassName("");
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.info(Logger.LoggerModule.TELEPHONY, "KeypadFragment", "dialPadNum", "[Jabber].[UI_ACTION].[CLICK]");
                insertAtCursor(number);
                playDtmfTone(getActivity(), resourceId);
            }
        });
        // With touch exploration on, a key activates when the finger lifts inside it. Hover enter
        // turns clicking off, and hover exit inside the padded bounds clicks once and then
        // restores the flags. Returning false lets the view's own hover handling still run.
        view.setOnHoverListener(new View.OnHoverListener() {
            private RectF mRectForTouchExploration;

            @Override
            public boolean onHover(View v, MotionEvent event) {
                // Without touch exploration the listener does nothing, so ordinary taps behave as
                // usual.
                if (!accessibilityManager.isEnabled() ||
                        !accessibilityManager.isTouchExplorationEnabled()) {
                    return false;
                }

                // Allocated once per key, on its first hover, and reused for every later event.
                if (mRectForTouchExploration == null) {
                    mRectForTouchExploration = new RectF();
                }

                int width = v.getWidth();
                int height = v.getHeight();
                // Bounds are in the view's own coordinates, the same frame as event.getX and getY,
                // and exclude the padding, so lifting over the padding does not click.
                mRectForTouchExploration.left = v.getPaddingLeft();
                mRectForTouchExploration.top = v.getPaddingTop();
                mRectForTouchExploration.bottom = height - v.getPaddingBottom();
                mRectForTouchExploration.right = width - v.getPaddingRight();

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_HOVER_ENTER:
                        wasClickable = v.isClickable();
                        wasLongClickable = v.isLongClickable();

                        // Disable click and long click while the key is hovered over
                        v.setClickable(false);
                        v.setLongClickable(false);
                        break;

                    case MotionEvent.ACTION_HOVER_EXIT:
                        if (mRectForTouchExploration.contains(event.getX(), event.getY())) {
                            clickViewOnce(v);
                        }

                        // Reenable click and long click.
                        v.setClickable(wasClickable);
                        v.setLongClickable(wasLongClickable);
                        break;
                }
                // Do not consume event
                return false;
            }
        });
    }

    /**
     * Applies the keypad visibility saved by onSaveInstanceState; on a fresh start the layout's
     * own visibility stands. A saved false hides the keypad with GONE, and onPrepareOptionsMenu
     * treats GONE and INVISIBLE alike as keyboard mode.
     */
    @SuppressWarnings("ConstantConditions")
    private void restoreKeypadVisibility(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        if (savedInstanceState.getBoolean("isKeypadShow")) {
            dialKeypad.setVisibility(View.VISIBLE);
        } else {
            dialKeypad.setVisibility(View.GONE);
        }
    }

    /**
     * show dail pad
     */
    private void showDialpad() {
        // Shows the input row and pad and hides the hint area. If savedNumber has text, it goes
        // into the field with the cursor at the end.
        emptyArea.setVisibility(View.GONE);
        dialpadFields.setVisibility(View.VISIBLE);

        // Keep the system soft keyboard from showing when the number input gets focus
        phoneNumberInput.setShowSoftInputOnFocus(false);

        if (savedNumber != null && savedNumber.length() > 0) {
            phoneNumberInput.setText(savedNumber);
            phoneNumberInput.setSelection(savedNumber.length());
            // setText has already reached fitNumberText through the watcher. This direct call
            // measures against the current width, which before layout is zero or less, so it picks
            // the shrunk size until a delayed refit runs.
            adjustNumberTextSize(savedNumber);
        }
        // Set here as well because the watcher fires only on a change, and the field may already
        // hold text with no change.
        backButton.setEnabled(!TextUtils.isEmpty((phoneNumberInput.getText())));

        dialpad.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike the error hints, this shows the progress bar in place of the icon and also hides the
     * input row.
     */
    private void showConnecting() {
        hintProgress.setVisibility(View.VISIBLE);
        hintIcon.setVisibility(View.GONE);
        hintText.setText(R.string.connecting_phone_server);
        emptyArea.setVisibility(View.VISIBLE);
        dialpadFields.setVisibility(View.GONE);
        dialpad.setVisibility(View.GONE);
    }

    /**
     * Joins the warning and the settings link text with no separator, and only the appended link
     * is clickable. For example, a 40-character warning and a 15-character link give a span from
     * 40 to 55.
     */
    private void showVoipCellularWarning() {
        hintProgress.setVisibility(View.GONE);
        hintIcon.setVisibility(View.VISIBLE);

        ClickableSpan setting = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Logger.info(Logger.LoggerModule.TELEPHONY, "KeypadFragment", "showDisableVoIPOnCellularNetworkHint",
                        "[Jabber].[UI_ACTION].[CLICK]");
                SettingsActivity.start(getActivity(), SettingId.calling_options_settings);
            }
        };
        String warningMessage = getString(R.string.disable_voip_over_cellular_network_warning);
        String optionalWarningMessage = getString(R.string.ignore_battery_optimization_change_setting);
        final String fullWarningMessage = warningMessage + optionalWarningMessage;
        JabberUtils.setClickableSpanText(hintText, setting, fullWarningMessage,
                warningMessage.length(),
                warningMessage.length() + optionalWarningMessage.length());
        emptyArea.setVisibility(View.VISIBLE);
    }

    /**
     * Joins the error and the reconnect label with no separator; the span covers the label and
     * opens the notification screen, not a reconnect.
     */
    private void showE911Error() {
        hintProgress.setVisibility(View.GONE);
        hintIcon.setVisibility(View.VISIBLE);

        ClickableSpan e911NotificationSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                showE911Notification();
            }
        };
        String reconnectError = getString(R.string.e911_not_accepted_error_text);
        String reconnect = getString(R.string.reconnect);
        final String errorMessage = reconnectError + reconnect;
        JabberUtils.setClickableSpanText(hintText, e911NotificationSpan, errorMessage,
                reconnectError.length(), reconnectError.length() + reconnect.length());
        emptyArea.setVisibility(View.VISIBLE);
    }

    /**
     * Maps feature-set error codes to hint builders. 3007, 3008 and 3009 share the secure-phone
     * hint, and any code not listed falls through to the reconnect hint.
     */
    private void updateForStatus(int currentTelephonyStatus) {
        switch (currentTelephonyStatus) {
            case 3003: {
                showInvalidCredentials();
                break;
            }
            case 3009:
            case 3008:
            case 3007: {
                showSecurePhoneHint();
                break;
            }
            case 3012: {
                showVoipCellularWarning();
                break;
            }
            case 3006: {
                showRegisteredElsewhere();
                break;
            }
            case 3013: {
                showE911Error();
                break;
            }
            case 3014: {
                showMraDisabled();
                break;
            }
            default: {
                showReconnectHint();
                break;
            }
        }
    }

    /**
     * A plain text hint with no clickable action.
     */
    private void showMraDisabled() {
        hintProgress.setVisibility(View.GONE);
        hintIcon.setVisibility(View.VISIBLE);
        hintText.setText(getString(R.string.service_disabled_over_mra));
        emptyArea.setVisibility(View.VISIBLE);
    }

    /**
     * When SSO is enabled for the service, a link renews the SSO session if a network is
     * available; otherwise a plain reset hint with no action is shown.
     */
    private void showInvalidCredentials() {
        hintProgress.setVisibility(View.GONE);
        hintIcon.setVisibility(View.VISIBLE);

        if (telephonyFeature.isSsoEnabledForService()) {
            ClickableSpan restartSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Logger.info(Logger.LoggerModule.TELEPHONY, "KeypadFragment", "showInvalidCredentialHint::reconnect",
                            "[Jabber].[UI_ACTION].[CLICK]");
                    boolean network = NetworkUtils.isNetworkConnectionAvailable();
                    if (network) {
                        JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().renewSSOSession();
                    } else {
                        ToastHelper.makeToastFromResource(getActivity(), R.string.no_network_conn_text96,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            };
            String hintMessage = getString(R.string.telephony_stop_working);
            String newSession = getString(R.string.new_session);
            // A single space joins the message and the link, so the span starts at
            // hintMessage.length() + 1. For example, a 30-character message and a 10-character
            // link give 31 to 41, covering exactly the link.
            final String message = hintMessage + " " + newSession;
            JabberUtils.setClickableSpanText(hintText, restartSpan, message,
                    hintMessage.length() + 1, hintMessage.length() + newSession.length() + 1);
        } else {
            hintText.setText(R.string.phone_reset_hint);
        }
        emptyArea.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on status changes while registered; passing false makes updateUI refit the persisted
     * input, as it does after view creation.
     */
    @Override
    public void notifyStatusChanged() {
        updateUI(false);
    }

    /**
     * Ignored; the keypad reacts only to status changes.
     */
    @Override
    public void onConversationsChanged() {

    }

    /**
     * Skips the tone for a zero id, when the audio service is unavailable, or when the ringer is
     * silent or vibrate-only. Otherwise it posts playback to a new handler, so the tone runs after
     * the click handler returns.
     */
    private void playDtmfTone(Context context, final int resId) {
        if (resId == 0) {
            return;
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return;
        }

        final int ringerMode = am.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_SILENT ||
                ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            return;
        }

        Handler handler = new Handler();
        handler.post(new Runnable() {
           @Override
           public void run() {
               JcfServiceManager.getInstance().getRingtoneManager().playDtmfKey(resId);
           }
        });
    }

    /**
     * INVISIBLE keeps the keypad's space in the layout. invalidateMenu makes onPrepareOptionsMenu
     * swap the toggle to the keypad item.
     */
    private void switchToKeyboard() {
        KeyboardUtils.showKeyboard(getBaseActivity(), phoneNumberInput);
        dialKeypad.setVisibility(View.INVISIBLE);
        invalidateMenu();
    }

    /**
     * Hides the soft keyboard, shows the keypad again and refreshes the menu so the keyboard item
     * reappears.
     */
    private void switchToKeypad() {
        KeyboardUtils.hideKeyboard(getBaseActivity());
        dialKeypad.setVisibility(View.VISIBLE);
        invalidateMenu();
    }

    /**
     * In the no-config case a plain hint is shown. Otherwise a colored span calls reconnect(),
     * placed after the message and a single space, the same way as in showInvalidCredentials.
     */
    private void showReconnectHint() {
        hintProgress.setVisibility(View.GONE);
        hintIcon.setVisibility(View.VISIBLE);

        if (telephonyFeature.isCiscoEdgeNoConfig()) {
            hintText.setText(R.string.telephony_cisco_edge_no_config_hint);
        } else {
            ColoredLinkSpan reconnectSpan = new ColoredLinkSpan(Color.rgb(245, 166, 35)) {
                @Override
                public void onClick(@NonNull View view) {
                    reconnect();
                }
            };
            String hintMessage = getString(R.string.telephony_reconnect);
            String reconnect = getString(R.string.reconnect);
            final String message = hintMessage + " " + reconnect;
            JabberUtils.setClickableSpanText(hintText, reconnectSpan, message,
                    hintMessage.length() + 1, hintMessage.length() + reconnect.length() + 1);
        }
        emptyArea.setVisibility(View.VISIBLE);
    }

    /**
     * Reuses the reconnect label as the link text, but the link calls forceConnect instead of
     * reconnect.
     */
    private void showRegisteredElsewhere() {
        hintProgress.setVisibility(View.GONE);
        hintIcon.setVisibility(View.VISIBLE);

        ClickableSpan forceConnectSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                forceConnect();
            }
        };
        String hintMessage = getString(R.string.register_else_where_error);
        String forceConnect = getString(R.string.reconnect);
        final String message = hintMessage + " " + forceConnect;
        JabberUtils.setClickableSpanText(hintText, forceConnectSpan, message,
                hintMessage.length() + 1, hintMessage.length() + forceConnect.length() + 1);
        emptyArea.setVisibility(View.VISIBLE);
    }

    /**
     * The two strings are joined with no separator, and the whole second string becomes the
     * reconnect link.
     */
    private void showSecurePhoneHint() {
        hintProgress.setVisibility(View.GONE);
        hintIcon.setVisibility(View.VISIBLE);

        ClickableSpan reconnectSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Logger.info(Logger.LoggerModule.TELEPHONY, "KeypadFragment", "showSecurePhoneHint::reconnect",
                        "[Jabber].[UI_ACTION].[CLICK]");
                reconnect();
            }
        };
        String textHint1 = getString(R.string.secure_phone_verification_error_hint_1);
        String reconnect = getString(R.string.secure_phone_verification_error_hint_2);

        final String message = textHint1 + reconnect;
        JabberUtils.setClickableSpanText(hintText, reconnectSpan, message,
                textHint1.length(), textHint1.length() + reconnect.length());
        emptyArea.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the controller and feature set on attach, which comes before onViewCreated, so
     * updateUI and the Call button can rely on them.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        this.telephonyController = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
        this.telephonyFeature = JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet();
    }

    /**
     * Inflates both toggle items; onPrepareOptionsMenu decides which one is visible.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.keypad_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_keypad, container, false);
    }

    /**
     * Persists the trimmed field text as the keypad input, which updateUI reads back on status
     * 2001. The null check covers a fragment whose views were never bound.
     */
    @Override
    public void onDestroy() {
        if (phoneNumberInput != null) {
            savedNumber = phoneNumberInput.getText().toString().trim();
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onDestroy", savedNumber);
            JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().setPreviousKeypadInput(savedNumber);
        }
        super.onDestroy();
    }

    /**
     * Sets the activity window's soft input mode to adjust-resize before the view is torn down.
     */
    @Override
    public void onDestroyView() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_ADJUST_RESIZE);
        super.onDestroyView();
    }

    /**
     * Returns true for the two toggle items and false for any other item; the super call's result
     * is ignored.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.keyboard:
                Logger.info(Logger.LoggerModule.TELEPHONY, "KeypadFragment", "OnOptionsItemSelected::keyboard", "[Jabber].[UI_ACTION].[CLICK]");
                switchToKeyboard();
                return true;
            case R.id.keypad_number:
                switchToKeypad();
                Logger.info(Logger.LoggerModule.TELEPHONY, "KeypadFragment", "OnOptionsItemSelected::keypad", "[Jabber].[UI_ACTION].[CLICK]");
                return true;
        }
        return false;
    }

    /**
     * Stops status callbacks and drops the pending keyboard show from onResume, so neither touches
     * the views while the fragment is paused.
     */
    @Override
    public void onPause() {
        telephonyFeature.removeStatusListener(this);
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Shows at most one toggle: none while the hint area is visible, the keyboard item while the
     * keypad is visible, and the keypad item while the keypad is GONE or INVISIBLE.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem keypad = menu.findItem(R.id.keypad_number);
        MenuItem keyboard = menu.findItem(R.id.keyboard);

        if (ViewUtils.isVisible(emptyArea)) {
            keyboard.setVisible(false);
            keypad.setVisible(false);
        } else if (dialKeypad.getVisibility() == View.VISIBLE) {
            keyboard.setVisible(true);
            keypad.setVisible(false);
        } else {
            keyboard.setVisible(false);
            keypad.setVisible(true);
        }
    }

    /**
     * Registers before refreshing, so a status change that arrives after the refresh still reaches
     * notifyStatusChanged.
     */
    @Override
    public void onResume() {
        super.onResume();
        telephonyFeature.addStatusListener(this);
        updateUI(true);

        // the EditText should always get focus if Dialpad fields is shown
        if (!ViewUtils.isVisible(emptyArea) && !ViewUtils.isVisible(dialKeypad)) {
            // Shows the keyboard after 500 ms only in keyboard mode, that is, when the hint area
            // is hidden and the keypad is not visible; onPause cancels it if it has not yet run.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.showKeyboard(getActivity(), phoneNumberInput);
                }
            }, 500);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in restoreKeypadVisibility.
        outState.putBoolean("isKeypadShow", ViewUtils.isVisible(dialKeypad));
    }

    /**
     * Order matters: views are bound before the saved visibility is applied and before updateUI.
     * The accessibility manager is set here, and the hover listeners read it.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);

        restoreKeypadVisibility(savedInstanceState);
        accessibilityManager = (AccessibilityManager)requireContext().
                getSystemService(Context.ACCESSIBILITY_SERVICE);
        updateUI(false);
    }

    /**
     * Clicks only when the view is not already pressed; otherwise the view is pressed, clicked and
     * released, so one hover exit gives at most one click.
     */
    private void clickViewOnce(View v) {
        if (v.isPressed()) { // Already clicked once. Don't reclick yet.
            return;
        }
        v.setPressed(true);
        v.performClick();
        v.setPressed(false);
    }

    /**
     * Only statuses 2002, 2001 and 2004 change the views; any other status leaves them as they are
     * and only refreshes the menu.
     */
    private void updateUI(boolean isResume) {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "updateUI", "isResume %b, getTelephonyStatus = %s ",
                isResume, telephonyFeature.getStatus());
        switch (telephonyFeature.getStatus()) {
            case 2002: {
                showConnecting();
                break;
            }
            case 2001: {
                // Overwrites savedNumber with the input persisted by the last onDestroy. If that
                // is empty, showDialpad leaves the field's current text as it is.
                savedNumber = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().getPreviousKeypadInput();
                showDialpad();
                // On resume the refit is skipped; other callers refit, and fitNumberText waits
                // until the field has a width.
                if (!isResume) {
                    fitNumberText(savedNumber);
                }
                break;
            }
            case 2004: {
                showHintState();
                break;
            }
            default:
                break;
        }
        // Refreshes the menu after every status, since which toggle is visible depends on the hint
        // area shown above.
        invalidateMenu();
    }

    /**
     * Before layout the field has zero width, and measuring then always picks the shrunk size. So
     * the adjustment is tried once more after 200 ms, and skipped if the fragment has been
     * detached by then. If the width is still zero at that point, the shrunk size results.
     */
    private void fitNumberText(String number) {
        if (phoneNumberInput.getWidth() == 0) {
            phoneNumberInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        adjustNumberTextSize(number);
                    }
                }
            }, 200);
        } else {
            adjustNumberTextSize(number);
        }
    }

    /**
     * Deletes the one character before the cursor, not the last one in the text; nothing happens
     * with an empty field or with the cursor at the start. For example, '12345' with the cursor
     * after '3' becomes '1245'.
     */
    private void deleteLastDigit() {
        if (phoneNumberInput != null) {
            int selectionPosition = phoneNumberInput.getSelectionStart();
            int textlength = phoneNumberInput.getText().length();
            if (textlength <= 0 || selectionPosition <= 0) {
                return;
            }
            phoneNumberInput.getText().delete(selectionPosition - 1, selectionPosition);
        }
    }
}
