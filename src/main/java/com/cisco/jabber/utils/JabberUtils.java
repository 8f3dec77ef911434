/*
 * Static helpers used across the app: they turn typed passwords into SecureBytes and wipe the
 * temporary char and byte arrays, validate and normalize phone numbers, SIP URIs and email
 * addresses, pick phone-type labels and the number to show for a call participant, and prepare
 * span-based text for TextViews. Several checks read device state (telephony features, keyguard,
 * screen, network, process name) or settings reached through JcfServiceManager.getInstance().
 * Bundled assets are copied into a fixed folder under the app's private files directory:
 * copyServicesToFilesDir decides whether to copy, copyAssetDirRecursive walks the asset tree, and
 * copyAssetFile2FilesDir writes each file. An upgrade is detected by comparing the eula_version
 * stored in OnboardingPrefs with getAppVersion, and that result decides whether existing copies
 * are replaced.
 */
package com.cisco.jabber.utils;

import android.app.Activity;
import app.compat.ActivityFinder;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import app.compat.AccessibilityUtils;
import com.cisco.im.intune.R;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumber;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumberType;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumberVector;
import com.cisco.jabber.jcf.systemservicemodule.Credentials;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipant;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.SettingsDelegate;
import com.cisco.jabber.service.contact.profile.ContactPhones;
import com.cisco.jabber.service.contact.profile.Phone;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import app.platform.ComponentStateManager;
import com.bumptech.glide.Glide;
import app.ui.links.ColoredLinkSpan;
import app.pinyin.Pinyin;
import com.google.android.gms.common.GoogleApiAvailability;
import app.config.OnboardingPrefs;
import app.security.SecureBytes;
import app.startup.DynamicUIUtil;
import app.startup.ToastHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members; the private constructor keeps it from being instantiated, and the one
 * field is an immutable compiled pattern, so the class itself keeps no mutable state.
 */
public final class JabberUtils {
    public static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"
                    + "(\\@"
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
                    + "(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+"
                    + "){1,2}"
    );

    private JabberUtils() {
    }

    /**
     * Returns the string resource of the phone type label for the number of the contact,
     * or 0 if no type matches.
     *
     * @param contact the contact
     * @param number  the phone number or SIP URI
     * @return string resource id, or 0
     */
    public static int getPhoneTypeStringRes(Contact contact, String number) {
        int strId = 0;
        if (isValidSipUri(number)) {
            strId = R.string.profile_phone_type_sip_uri;
        } else {
            if (contact != null) {
                PhoneNumberType type = findPhoneNumberType(contact, number);
                if (type != null) {
                    if (type == PhoneNumberType.Business) {
                        strId = R.string.profile_item_phone_type_work;
                    } else if (type == PhoneNumberType.Home) {
                        strId = R.string.profile_item_phone_type_home;
                    } else if (type == PhoneNumberType.Mobile) {
                        strId = R.string.profile_item_phone_type_mobile;
                    } else if (type == PhoneNumberType.Other) {
                        strId = R.string.profile_item_phone_type_other;
                    }
                }
            }
        }
        return strId;
    }

    /**
     * Copies the Editable's characters with getChars instead of toString(), so no String copy of
     * the text is made here. charsToBytes encodes with the platform default charset and already
     * zeroes this array, so the fill below repeats the wipe. The text held by the EditText itself
     * is not cleared.
     */
    public static SecureBytes toSecureBufferFromEditText(EditText editText) {
        Editable editable = editText.getText();
        char[] chars = new char[editable.length()];
        editable.getChars(0, editable.length(), chars, 0);
        byte[] bytes = charsToBytes(chars);
        SecureBytes secureBuf = new SecureBytes(bytes);
        Arrays.fill(chars, '\0');
        return secureBuf;
    }

    /**
     * Works like toSecureBufferFromEditText for any CharSequence, copying char by char so no
     * String is built from the input; the CharSequence itself is not cleared.
     */
    public static SecureBytes toSecureBuffer(CharSequence chars) {
        char[] charArray = new char[chars.length()];
        for (int i = 0; i < chars.length(); i++) {
            charArray[i] = chars.charAt(i);
        }
        byte[] bytes = charsToBytes(charArray);
        SecureBytes secureBuf = new SecureBytes(bytes);
        Arrays.fill(charArray, '\0');
        return secureBuf;
    }

    /**
     * The count is passed twice, once to pick the plural form and once as the format argument, so
     * 3 yields the plural text with 3 filled in. Zero or a negative count gives an empty string
     * without touching resources.
     */
    public static String getNewMessageLabel(int unreadNum) {
        if (unreadNum > 0) {
            Resources res = JabberApplication.getApplication().getResources();
            return res.getQuantityString(R.plurals.label_new_message, unreadNum, unreadNum);
        } else {
            return "";
        }
    }

    /**
     * Reports telephony when any of the four package-manager features is present or when
     * TelephonyManager reports a phone type other than PHONE_TYPE_NONE; one positive signal is
     * enough, though all five are read before the OR.
     */
    public static boolean hasTelephony(Context applicationContext) {
        TelephonyManager tm = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        boolean telephony = applicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        boolean telephonyCdma = applicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA);
        boolean telephonyGsm = applicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM);
        boolean telephonyLte = applicationContext.getPackageManager().hasSystemFeature("com.vzw.hardware.lte");
        boolean isTelExist = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return telephony || telephonyCdma || telephonyGsm || telephonyLte || isTelExist;
    }

    /**
     * Needs both an installed activity that handles ACTION_SENDTO for an "smsto:" URI and
     * telephony as judged by hasTelephony; the same context serves both checks.
     */
    public static boolean canSendSms(Context context) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("smsto:"));

        return canResolveIntent(context, i) && hasTelephony(context);
    }

    /**
     * Escapes the five HTML-special characters in one pass, so existing entities are escaped
     * again: "a<b" gives "a&lt;b" and "&lt;" gives "&amp;lt;".
     */
    public static String escapeHtml(CharSequence s) {
        StringBuilder out = new StringBuilder();
        int length = s.length();
        for (int i = 0; i < length; ++i) {
            char c = s.charAt(i);
            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c == '\'') {
                out.append("&#39;");
            } else if (c == '"') {
                out.append("&quot;");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static boolean is32BitOnlyBuild() {
        return TextUtils.equals("32-64", "32");
    }

    /**
     * Get current active status
     */
    public static boolean isJabberActive() {
        return JabberApplication.isInForeground();
    }

    /**
     * The window resizes for the keyboard; visible asks for the keyboard to show, otherwise it is
     * hidden.
     */
    public static void updateSoftInputMode(Activity activity, boolean visible) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | (visible ? WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE : WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN));
    }

    /**
     * Whether the context belongs to an activity that is resumed.
     */
    public static boolean isActivityInForeground(Context context) {
        Activity activity = ActivityFinder.findActivity(context);
        return activity instanceof LifecycleOwner
                && ((LifecycleOwner) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    public static boolean isDomainEmailAddress(final String number) {
        return JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isSipUriDiallingEnabled()
                && number.contains("@")
                && number.split("@").length > 1
                && number.split("@")[1].length() > 1;
    }

    /**
     * True only when the current process name ends with ".CrashHandler";
     * Application.getProcessName needs API level 28 or higher.
     */
    public static boolean isCrashHandlerProcess() {
        return Application.getProcessName().endsWith(".CrashHandler");
    }

    /**
     * Null is rejected with an explicit exception instead of a failure inside getApplicationInfo;
     * the result is the FLAG_DEBUGGABLE bit of the installed application's flags.
     */
    public static boolean isDebuggable(Context applicationContext) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("applicationContext should not be null");
        }
        ApplicationInfo applicationInfo = applicationContext.getApplicationInfo();
        return 0 != (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    public static boolean isFeatureDisabled() {
        return false;
    }

    /**
     * Compares only the country of the default locale with that of Locale.CHINA, so an en-CN
     * default counts and a zh-TW default does not.
     */
    public static boolean isChinaLocale() {
        return TextUtils.equals(Locale.getDefault().getCountry(), Locale.CHINA.getCountry());
    }

    /**
     * Null and empty input return false before matching; any other input must fit EMAIL_PATTERN as
     * a whole.
     */
    public static boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        return EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * Check if a list is empty
     *
     * @param list the list to be checked
     * @return true if the list is null or empty
     */
    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * A missing or empty eula_version preference means no accepted agreement is recorded;
     * isAppUpgraded reads the same key.
     */
    public static boolean isEulaNotAccepted() {
        final String version = OnboardingPrefs.getInstance().getString("eula_version", "");
        return TextUtils.isEmpty(version);
    }

    public static boolean isGoogleServiceAvailable() {
        // isGooglePlayServicesAvailable returns 0 (ConnectionResult.SUCCESS) when Play services
        // are usable; any other code is logged and reported as unavailable.
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(JabberApplication.requireInstance());
        Logger.debug(Logger.LoggerModule.JABBER, JabberUtils.class, "isGoogleServiceAvailable",
                "google service connection result:" + result);

        return result == 0;
    }

    public static boolean containsHtmlTags(final String messageContent) {
        // Matches an open tag with some closing tag later ("<b>x</b>"), a self-closing tag
        // ("<br/>"), or a named entity ("&amp;"). A lone "<b>" does not match. DOTALL lets the
        // content between the tags span lines, and find() accepts a match anywhere in the message.
        final String pattern = "(\\<\\w+((\\s+\\w+(\\s*\\=\\s*(?:\".*?\"|'.*?'|[^'\"\\>\\s]+))?)+\\s*|\\s*)\\>.*\\</\\w+\\>)" + // Matching open html tags
                "|(\\<\\w+((\\s+\\w+(\\s*\\=\\s*(?:\".*?\"|'.*?'|[^'\"\\>\\s]+))?)+\\s*|\\s*)/\\>)" + // Matching closed html tags
                "|(&[a-zA-Z][a-zA-Z0-9]+;)"; // Matching escaped html entities
        // The pattern is compiled on every call, even for an empty message; null or empty input
        // returns false before any matcher is created.
        final Pattern htmlEntityMatcher = Pattern.compile(pattern, Pattern.DOTALL);
        return !TextUtils.isEmpty(messageContent) && htmlEntityMatcher.matcher(messageContent).find();
    }

    /**
     * resolveActivity returns null when no installed activity accepts the intent, so this tells
     * whether starting it would find a handler.
     */
    private static boolean canResolveIntent(Context context, Intent i) {
        return i.resolveActivity(context.getPackageManager()) != null;
    }

    @Deprecated
    public static boolean isJetsEnabled() {
        // Only for debuggable builds; reads a flag file from external storage
        if (isDebuggable(JabberApplication.getApplication().getApplicationContext())) {
            // Besides the debuggable check, external storage must be in the MEDIA_MOUNTED state;
            // any other state, read-only included, returns false without looking for the file.
            final String externalStorageState = Environment.getExternalStorageState();
            if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
                boolean jetsEnabled = false;
                final File specialJabberDirectory = new File(Environment.getExternalStorageDirectory(),
                        "jabber");
                final File jetsEnabledFile = new File(specialJabberDirectory, "jets.txt");
                if (jetsEnabledFile.exists()) {
                    BufferedReader bufferedReader = null;
                    try {
                        bufferedReader = new BufferedReader(new FileReader(jetsEnabledFile));
                        final String isJetsEnabled = bufferedReader.readLine();
                        if (!TextUtils.isEmpty(isJetsEnabled)) {
                            // Only the first line counts, and Boolean.parseBoolean ignores case:
                            // "TRUE" enables, while "yes", "1", an empty line or a missing file
                            // leave it false. An IOException is logged and also yields false.
                            jetsEnabled = Boolean.parseBoolean(isJetsEnabled);
                        }
                    } catch (IOException ioException) {
                        Logger.error(Logger.LoggerModule.LIFECYCLE, JabberUtils.class, "isJETsEnabled",
                                "IOException  %s", ioException);
                    } finally {
                        try {
                            if (null != bufferedReader) {
                                bufferedReader.close();
                            }
                        } catch (IOException ioException) {
                            Logger.error(Logger.LoggerModule.LIFECYCLE, JabberUtils.class, "isJETsEnabled",
                                    "IOException  %s", ioException);
                        }
                    }
                }
                return jetsEnabled;
            }
        }

        return false;
    }

    public static boolean hasEmailDomainPart(String initialId) {
        // Needs text after the last '@' and at least one '@': "user@host" passes, "user@" fails on
        // the trailing '@', "user" fails because split gives one part, and "@host" passes since
        // the empty part before '@' is kept.
        return !TextUtils.isEmpty(initialId)
                && initialId.lastIndexOf("@") != initialId.length() - 1
                && initialId.split("@").length >= 2;
    }

    /**
     * Check if the network is connected
     *
     * @return true if the network is connected
     */
    public static boolean isNetworkConnected() {
        // A null NetworkInfo counts as disconnected, as does one that exists but is not connected.
        NetworkInfo activeNetwork = NetworkUtils.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Three conditions: the raw text starts with a digit, '+', '*', '#' or '(' with anything after
     * it, it is not an '@' address while SIP URI dialling is on, and keypad mapping leaves at
     * least one character. "(555) call" passes as "5552255", while "(" alone fails because
     * toPhoneKeypadDigits returns an empty string.
     */
    public static boolean isDialableNumber(final String numberToDial) {
        String dialTo = JabberUtils.toPhoneKeypadDigits(numberToDial);
        boolean isDialableNumberPattern = numberToDial.matches("^[0-9+*#(]+.*");
        boolean isEmailAddrPattern = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate()
                .isSipUriDiallingEnabled() && numberToDial.contains("@");
        return isDialableNumberPattern && !isEmailAddrPattern && !TextUtils.isEmpty(dialTo);
    }

    /**
     * The '*' quantifier accepts the empty string, so "" returns true; a single character outside
     * digits, '+', '#' and '*', such as a space or dash, makes it false. The pattern is compiled
     * on each call.
     */
    public static boolean isDialPadCharsOnly(final String numberToDial) {
        final Pattern isDialPadNumber = Pattern.compile("[0-9+#\\*]*");
        final Matcher isNumber = isDialPadNumber.matcher(numberToDial);
        return isNumber.matches();
    }

    /**
     * A null contact is never a mismatch. The local domain is fetched before the external flag is
     * checked, so ContactUtils.getCurrentContact() runs even for contacts already flagged
     * external.
     */
    public static boolean isExternalContactMismatch(Contact contact) {
        if (contact == null) {
            return false;
        }

        boolean isExternal = contact.IsExternal();
        String cachedDomain = contact.getExternalDomain();
        String localDomain = JabberUtils.getEmailDomain(ContactUtils.getCurrentContact().getEmailAddress());
        String contactEmail = contact.getEmailAddress();

        if (isExternal) {
            return true;
        }
        return TextUtils.isEmpty(cachedDomain)
                && !TextUtils.isEmpty(localDomain)
                && !TextUtils.isEmpty(contactEmail)
                && !localDomain.equals(JabberUtils.getEmailDomain(contact.getEmailAddress()));
    }

    /**
     * Appends the text, then attaches each span object to exactly the range just appended: with sb
     * holding "Hi " and text "Bob", every span covers indices 3 to 6. With no span objects the
     * text is just appended.
     */
    public static void appendWithSpans(SpannableStringBuilder sb, String text, int flags, Object... whats) {
        sb.append(text);
        for (Object what : whats) {
            sb.setSpan(what, sb.length() - text.length(), sb.length(), flags);
        }
    }

    /**
     * inKeyguardRestrictedInputMode is true while the keyguard is shown; isAppForeground uses it
     * to treat a locked screen as background unless a call is active.
     */
    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return myKM.inKeyguardRestrictedInputMode();
    }

    /**
     * Decodes with the platform default charset, the same one charsToBytes encodes with.
     * ByteBuffer.wrap shares the caller's array, so the input bytes are zeroed along with the
     * decoder's buffer, and only the returned char array keeps the data.
     */
    public static char[] bytesToChars(byte[] bytes) {
        Charset cs = Charset.defaultCharset();
        ByteBuffer convertedBytes = ByteBuffer.wrap(bytes);
        CharBuffer cb = cs.decode(convertedBytes);
        char[] chars = new char[cb.remaining()];
        cb.get(chars, 0, chars.length);

        Arrays.fill(convertedBytes.array(), (byte) 0);
        Arrays.fill(cb.array(), '\0');
        return chars;
    }

    /**
     * PowerManager.isScreenOn reports whether the display is on; isAppForeground combines it with
     * the keyguard and call checks.
     */
    public static boolean isScreenOn2(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    /**
     * CharBuffer.wrap shares the caller's array, so the input chars are zeroed here as well as the
     * encoder's buffer, and the caller keeps only the returned bytes. The copy is sized by
     * remaining(), not capacity, so spare space in the encoder's buffer is left out: "abc" gives
     * three bytes under UTF-8.
     */
    public static byte[] charsToBytes(char[] chars) {
        Charset cs = Charset.defaultCharset();
        CharBuffer convertedChars = CharBuffer.wrap(chars);
        ByteBuffer bb = cs.encode(convertedChars);
        byte[] bytes = new byte[bb.remaining()];
        bb.get(bytes, 0, bytes.length);
        Arrays.fill(bb.array(), (byte) 0);
        Arrays.fill(convertedChars.array(), '\0');
        return bytes;
    }

    /**
     * Tablets skip the settings check; on other devices setup is allowed only when
     * getDefaultAudioDevice returns 0.
     */
    public static boolean isInitialSetupAllowed() {
        if (DynamicUIUtil.isTabletDevice()) {
            return true;
        }
        final SettingsDelegate configDelegate = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();
        return configDelegate.getDefaultAudioDevice() == 0;
    }

    public static boolean isAppForeground() {
        boolean isCurrentForeground = isJabberActive();
        boolean isScreenOn = isScreenOn2(JabberApplication.getApplication());
        boolean isScreenLocked = isKeyguardLocked(JabberApplication.getApplication());
        TelephonyConversationDelegate activeConversation = JcfServiceManager.getInstance()
                .getTelephonyServiceManager().getTelephonyController().getCurrentConversationDelegate();
        // A non-null current conversation delegate is taken as an active call. Example: active,
        // screen on, keyguard locked and a call gives true, while the same state without a call
        // gives false; a screen that is off gives false either way.
        boolean hasActiveCall = activeConversation != null;

        // In foreground when active and the screen is on, and either unlocked or in an active call
        boolean isForeground = (isCurrentForeground && isScreenOn && (!isScreenLocked || hasActiveCall));

        Logger.info(Logger.LoggerModule.JABBER, JabberUtils.class, "checkIsAppForeground",
                "isCurrentForeground: " + isForeground + " isScreenOn: " + isScreenOn + " isScreenLocked: " + isScreenLocked
                        + " hasActiveCall: " + hasActiveCall);
        return isForeground;
    }

    /**
     * Looks for the exact ABI name "arm64-v8a" among the device's 64-bit ABIs; a device with an
     * empty list gets false.
     */
    public static boolean isArm64Supported() {
        final String[] SUPPORTED_64_BIT_ABIS = Build.SUPPORTED_64_BIT_ABIS;
        for (String abi : SUPPORTED_64_BIT_ABIS) {
            if (TextUtils.equals(abi, "arm64-v8a")) {
                return true;
            }
        }
        return false;
    }

    @Deprecated
    public static String getCasUrl() {
        // Same file lookup as isJetsEnabled but for casurl.txt: in a debuggable build with mounted
        // external storage, a non-empty first line replaces the default. A missing file, an empty
        // line, an IOException or a non-debuggable build keeps the default.
        String casUrl = "cas.example";
        if (isDebuggable(JabberApplication.getApplication())) {
            final String externalStorageState = Environment.getExternalStorageState();
            if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
                final File specialJabberDirectory = new File(Environment.getExternalStorageDirectory(),
                        "jabber");
                final File jetsEnabledFile = new File(specialJabberDirectory, "casurl.txt");
                if (jetsEnabledFile.exists()) {
                    BufferedReader bufferedReader = null;
                    try {
                        bufferedReader = new BufferedReader(new FileReader(jetsEnabledFile));
                        final String casurl = bufferedReader.readLine();
                        if (!TextUtils.isEmpty(casurl)) {
                            casUrl = casurl;
                        }
                    } catch (IOException ioException) {
                        Logger.error(Logger.LoggerModule.LIFECYCLE, JabberUtils.class, "getCasUrl",
                                "IOException  %s", ioException);
                    } finally {
                        try {
                            if (null != bufferedReader) {
                                bufferedReader.close();
                            }
                        } catch (IOException ioException) {
                            Logger.error(Logger.LoggerModule.LIFECYCLE, JabberUtils.class, "getCasUrl",
                                    "IOException  %s", ioException);
                        }
                    }
                }
                return casUrl;
            }
        }

        return casUrl;
    }

    public static void clearBreakpadLogs() {
        File cacheDir = JabberApplication.requireInstance().getCacheDir();
        // Passes the BreakPadLogs folder inside the app cache directory to
        // FileUtils.deleteRecursively.
        FileUtils.deleteRecursively(new File(cacheDir, "BreakPadLogs"));
    }

    /**
     * The result is exactly AccessibilityUtils.isAccessibilityEnabled for this context; nothing
     * else is checked.
     */
    public static boolean checkAppStatus(Context context) {
        return AccessibilityUtils.isAccessibilityEnabled(context);
    }

    /**
     * Maps letters to phone keypad digits; keeps digits, '#', '*' and '+', drops other characters.
     */
    public static String toPhoneKeypadDigits(CharSequence orig) {
        // Lower-cases with the default locale first so upper-case letters map too, then applies
        // the keypad letter groups (pqrs on 7, wxyz on 9). Separators such as '-', '(' or spaces
        // are dropped, so "1-800-FLOWERS" becomes "18003569377".
        char[] origChars = orig.toString().toLowerCase(Locale.getDefault()).toCharArray();
        StringBuffer stripped = new StringBuffer();
        for (char origChar : origChars) {
            switch (origChar) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case '#':
                case '*':
                case '+':
                    stripped.append(origChar);
                    continue;
                case 'a':
                case 'b':
                case 'c':
                    stripped.append('2');
                    continue;
                case 'd':
                case 'e':
                case 'f':
                    stripped.append('3');
                    continue;
                case 'g':
                case 'h':
                case 'i':
                    stripped.append('4');
                    continue;
                case 'j':
                case 'k':
                case 'l':
                    stripped.append('5');
                    continue;
                case 'm':
                case 'n':
                case 'o':
                    stripped.append('6');
                    continue;
                case 'p':
                case 'q':
                case 'r':
                case 's':
                    stripped.append('7');
                    continue;
                case 't':
                case 'u':
                case 'v':
                    stripped.append('8');
                    continue;
                case 'w':
                case 'x':
                case 'y':
                case 'z':
                    stripped.append('9');
                    continue;
            }
        }
        return stripped.toString();
    }

    public static boolean isValidSipUri(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        
        // Counts '@' by scanning because split hides extra separators at the end: "a@b@" splits
        // into two parts but holds two '@' and is rejected here.
        int pos = 0, count = 0;
        while ((pos = uri.indexOf('@', pos)) != -1) {
            count++;
            pos++;
        }
        if (count != 1) {
            return false;
        }

        // With one '@', "user@" still splits into one part because the trailing empty string is
        // dropped, so a missing domain fails here. A leading '@' keeps its empty part, so "@host"
        // reaches the checks with an empty account, which the account loop accepts.
        String[] parts = uri.split("@");
        if (parts.length != 2) {
            return false;
        }

        String account = parts[0];
        String domain = parts[1];
        // The account has at most 47 characters, each a letter or digit by
        // Character.isLetterOrDigit (so non-ASCII letters pass) or one of the listed punctuation
        // marks; a space or '#' fails.
        if (account.length() > 47) return false;
        for (int i = 0; i < account.length(); i++) {
            char c = account.charAt(i);
            if (!Character.isLetterOrDigit(c) && "!$%&*_+~-=?\\`,./'".indexOf(c) == -1) {
                return false;
            }
        }

        // The domain needs at least two characters, may not begin or end with '-' or begin with
        // '.', holds only letters, digits, '-' and '.', and may not contain two dots in a row; a
        // trailing '.' is allowed. So "example.com" and "ex.com." pass, while "a..b" and "-ex.com"
        // fail.
        if (domain.length() < 2) return false;
        if (domain.startsWith("-") || domain.endsWith("-")) return false;
        if (domain.startsWith(".")) return false;
        for (int i = 0; i < domain.length(); i++) {
            char c = domain.charAt(i);
            if (!Character.isLetterOrDigit(c) && "-.".indexOf(c) == -1) {
                return false;
            }
            // The (i+1) bound keeps the look-ahead inside the string when the last character is a
            // dot.
            if (c == '.' && ((i+1) < domain.length()) && domain.charAt(i+1) == '.') {
                return false;
            }
        }
        return true;
    }
    /**
     * A non-empty asset listing is handled as a directory, created under the fixed folder in the
     * files directory and recursed into entry by entry; an empty listing is handled as a single
     * file. Each call catches its own exceptions, so one failing entry is logged and its siblings
     * are still copied.
     */
    private static void copyAssetDirRecursive(Context context, String path) {
        try {
            String[] files = context.getAssets().list(path);
            if (files.length > 0) {
                // Directory
                File dir = new File(context.getFilesDir(), "/Vendor/Unified Communications/Jabber" + File.separator + path);
                if (!dir.exists()) {
                    dir.mkdirs();
                    Log.i("make file", dir.getAbsolutePath());
                }

                for (String file : files) {
                    // Child paths are joined with File.separator, so the same relative path names
                    // both the asset and its output location under the fixed folder.
                    copyAssetDirRecursive(context, path + File.separator + file);
                }
            } else {
                // File
                copyAssetFile2FilesDir(path, path, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(Logger.LoggerModule.LIFECYCLE, JabberUtils.class, "copyAssetDirToFilesDir",
                    "IOException  %s", e);
        }
    }

    public static boolean isAppUpgraded() {
        final String version = OnboardingPrefs.getInstance().getString("eula_version", "");
        // Any difference counts as an upgrade, including no stored eula_version at all, so a first
        // install also reads as upgraded.
        return !TextUtils.equals(JabberUtils.getAppVersion(), version);
    }

    public static void copyAssetFile(String assetFileName, Context context) {
        copyAssetFile2FilesDir(assetFileName, assetFileName, context);
    }

    /**
     * Writes the asset to the fixed folder under the files directory, with outFileName as the
     * relative path. An existing copy is deleted first only when isAppUpgraded is true; otherwise
     * FileOutputStream opens it and truncates it, so it is overwritten anyway.
     */
    public static void copyAssetFile2FilesDir(String assetFileName, String outFileName, Context context) {
        final String path = "/Vendor/Unified Communications/Jabber" + File.separator + outFileName;
        File outFile = new File(context.getFilesDir(), path);

        if (outFile.exists() && isAppUpgraded()) {
            Logger.info(Logger.LoggerModule.LIFECYCLE, JabberUtils.class, "copyAssetFile2FilesDir",
                    "%s exist and app upgrade. delete it", outFileName);
            if (!outFile.delete()) {
                Logger.info(Logger.LoggerModule.LIFECYCLE, JabberUtils.class, "copyAssetFile2FilesDir",
                        "delete file failed!");
            }
        }

        // Only the base folder is created here; for a nested outFileName the parent directory must
        // already exist, which copyAssetDirRecursive arranges by creating each directory before
        // descending. A failed mkdirs is logged and the copy is still attempted.
        File outFileDir = new File(context.getFilesDir(), "/Vendor/Unified Communications/Jabber");
        if (!outFileDir.exists())
        {
            if (!outFileDir.mkdirs())
            {
                Logger.error(Logger.LoggerModule.LIFECYCLE, JabberUtils.class, "cannot make directory", path);
            }
        }

        FileOutputStream outStream = null;
        BufferedReader reader = null;
        try {
            outStream = new FileOutputStream(outFile);

            InputStream is = context.getAssets().open(assetFileName);
            // The asset is read as text in the default charset and written line by line as UTF-8
            // with "\n" endings, so "\r\n" becomes "\n" and a missing final newline is added; the
            // copy suits text assets only.
            reader = new BufferedReader(new InputStreamReader(is));

            String mLine;
            while ((mLine = reader.readLine()) != null) {
                outStream.write((mLine + "\n").getBytes(Charset.forName("UTF-8")));
            }
            Logger.info(Logger.LoggerModule.LIFECYCLE, JabberUtils.class, "copyAssetFile2FilesDir",
                    "finished copy %s", assetFileName);
        } catch (IOException ioException) {
            Logger.error(Logger.LoggerModule.LIFECYCLE, JabberUtils.class, "copyAssetFile2FilesDir",
                    "IOException  %s", ioException);
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ioException) {
                Logger.error(Logger.LoggerModule.LIFECYCLE, JabberUtils.class, "copyAssetFile2FilesDir",
                        "IOException  %s", ioException);
            }

            try {
                // Closing the reader also closes the asset stream it wraps.
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ioException) {
                Logger.error(Logger.LoggerModule.LIFECYCLE, JabberUtils.class, "copyAssetFile2FilesDir",
                        "IOException  %s", ioException);
            }
        }
    }

    public static boolean isOnCellularNetwork() {
        final SettingsDelegate configDelegate = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();
        boolean isVideoOnWifiDisable = configDelegate.isVideoMobileNetworksEnabled();
        // True only on a network NetworkUtils reports as mobile while isVideoMobileNetworksEnabled
        // is false; on other networks, or with that setting on, it is false.
        return NetworkUtils.isMobileNetWork() && !isVideoOnWifiDisable;
    }

    public static void loadMyProfileAvatar(Fragment fragment, ImageView avatarView) {
        String path = JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().getSelfAvatar();
        Logger.info(Logger.LoggerModule.CONTACT, JabberUtils.class, "loadMyProfileAvatar", "path: %s", path);
        if (!TextUtils.isEmpty(path)) {
            // Glide.with(fragment) ties the request to the fragment's lifecycle, override(512)
            // requests a 512 by 512 pixel target size, and skipMemoryCache stops a new image at
            // the same path from coming out of the memory cache. An empty path leaves the view as
            // it was.
            Glide.with(fragment)
                    .load(path)
                    .override(512)
                    .skipMemoryCache(true)
                    .into(avatarView);
        }
    }

    public static void copyServicesToFilesDir(Context context, String servicesFolderName) {
        final String path = "/Vendor/Unified Communications/Jabber" + File.separator + servicesFolderName;
        File outFileDir = new File(context.getFilesDir(), path);
        // Copies when the output folder is missing or the app counts as upgraded. On upgrade the
        // old folder is deleted first; File.delete succeeds only on an empty directory, a failure
        // is only logged, and the copy then overwrites the files one by one.
        if (!outFileDir.exists() || isAppUpgraded()) {
            if (outFileDir.exists()) {
                Logger.info(Logger.LoggerModule.LIFECYCLE, JabberUtils.class, "copyServicesToFilesDir",
                        "%s exist and app upgrade. delete it", servicesFolderName);
                if (!outFileDir.delete()) {
                    Logger.info(Logger.LoggerModule.LIFECYCLE, JabberUtils.class, "copyServicesToFilesDir",
                            "delete file failed!");
                }
            }

            copyAssetDirRecursive(context, servicesFolderName);
        }
    }

    /**
     * Highlight matched substring in the target string with the span.
     *
     * @param target   target string
     * @param match    matched substring in the target string
     * @param matchSpan span to highlight
     * @return highlighted character sequence
     */
    public static CharSequence highlightMatch(String target, String match, Object matchSpan) {
        if (TextUtils.isEmpty(target) || TextUtils.isEmpty(match)) {
            return target;
        }

        // Both strings are lower-cased with the default locale so the match ignores case, and only
        // the first occurrence gets the span: target "Banana Band" with match "ban" spans 0 to 3.
        // No match, or an empty argument, returns the plain target.
        int matchStartPosition = target.toLowerCase(Locale.getDefault()).indexOf(match.toLowerCase(Locale.getDefault()));
        if (matchStartPosition > -1) {
            SpannableString res = new SpannableString(target);
            res.setSpan(matchSpan, matchStartPosition, matchStartPosition + match.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return res;
        } else {
            return target;
        }
    }

    public static SpannableString createClickableText(String value, @ColorInt int linkColor, View.OnClickListener listener) {
        ColoredLinkSpan clickableSpan = new ColoredLinkSpan(linkColor) {
            @Override
            public void onClick(View widget) {
                listener.onClick(widget);
            }
        };
        SpannableString spannableString = new SpannableString(value);
        // The span covers the whole value and forwards clicks to listener; the TextView still
        // needs a LinkMovementMethod, as set by setClickableText, for taps to reach it.
        spannableString.setSpan(clickableSpan, 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Replacements run in this order, with "&amp;" first, so "&amp;lt;" ends up as "<". Only these
     * seven sequences are decoded.
     */
    public static String unescapeHtml(CharSequence htmlInput) {
        String output = htmlInput.toString();
        output = output.replaceAll("&amp;", "&");
        output = output.replaceAll("&gt;", ">");
        output = output.replaceAll("&lt;", "<");
        // Runs after "&lt;" and "&gt;" are decoded, so both a literal "<br />" and the escaped
        // "&lt;br /&gt;" become a newline; only this exact spelling with one space matches.
        output = output.replaceAll("<br />", "\n");
        output = output.replaceAll("&nbsp;", " ");
        output = output.replaceAll("&quot;", "\"");
        output = output.replaceAll("&#39;", "'");
        return output;
    }

    public static String formatPercent(float percent) {
        // The value is used as given, not multiplied by 100: 12.5 gives "12.50%" and 0.5 gives
        // "0.50%". DecimalFormat takes its decimal separator from the default locale, so some
        // locales show a comma.
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(percent) + "%";
    }

    public static void setClickableSpanText(TextView textView, ClickableSpan clickableSpan, String originText, int spanStart, int spanEnd) {
        SpannableString spannableString = new SpannableString(originText);
        spannableString.setSpan(clickableSpan, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        // spanStart and spanEnd must lie within originText, or setSpan throws. LinkMovementMethod
        // routes taps to the ClickableSpan; setting a movement method also makes the view
        // focusable and clickable, so the three calls below turn that off again and must stay
        // after it.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setFocusable(false);
        textView.setClickable(false);
        textView.setLongClickable(false);
    }

    /**
     * Shows text that already carries its clickable spans, the same way as setClickableSpanText.
     */
    public static void setClickableText(TextView textView, CharSequence text) {
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setFocusable(false);
        textView.setClickable(false);
        textView.setLongClickable(false);
    }

    public static String stripAfterComma(String toBeStripped) {
        if (TextUtils.isEmpty(toBeStripped)) {
            return "";
        }
        int indexOfComma = indexOfComma(toBeStripped);
        // Keeps the text before the first comma: "12345,678" gives "12345". No comma, or a comma
        // at index 0, returns the input unchanged, so ",678" stays ",678"; null or empty gives "".
        if (indexOfComma <= 0) {
            return toBeStripped;
        }
        return toBeStripped.substring(0, indexOfComma);
    }

    public static int indexOfComma(String containsComma) {
        return containsComma.indexOf(",");
    }

    /**
     * Same setup as setClickableText, with a fixed text color applied at the end.
     */
    public static void setReadOnlyText(TextView view, CharSequence text) {
        view.setText(text);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setFocusable(false);
        view.setClickable(false);
        view.setLongClickable(false);
        view.setTextColor(Color.rgb(245, 166, 35));
    }

    public static String getAppVersion() {
        return "15.0.1.309409";
    }

    public static void setComponentEnabled(Context context, String componentName, boolean enabled) {
        if (!TextUtils.isEmpty(componentName)) {
            ComponentName component = new ComponentName(context, componentName);
            PackageManager packageManager = context.getPackageManager();
            int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            // Writes only when the current state differs, so a component still in its default
            // state gets an explicit enabled or disabled value on the first call. DONT_KILL_APP
            // keeps the running process alive after the change; an empty name does nothing.
            if (ComponentStateManager.getComponentEnabledSetting(packageManager, component) != state) {
                ComponentStateManager.setComponentEnabledSetting(packageManager, component, state, PackageManager.DONT_KILL_APP);
                Logger.debug(Logger.LoggerModule.TELEPHONY, JabberUtils.class, "setComponentState",
                        componentName + "= %b", enabled);
            }
        }
    }

    /**
     * Order of preference: the controller's current call number when it equals any of the
     * participant's three numbers; otherwise, when a callback number exists, the contact's number
     * for the voice media phone type or the SIP URI. A null participant or an empty callback
     * number gives "", even when translated or voice media numbers are set.
     */
    public static String getConversationNumber(TelephonyConversationParticipant participant) {
        if (participant != null) {
            // Checks that the call is the current call. If it is, returns the current call number
            final String currentCallNumber = JcfServiceManager.getInstance().getTelephonyServiceManager()
                    .getTelephonyController().getCurrentCallNumber();
            if (!TextUtils.isEmpty(currentCallNumber) &&
                    (currentCallNumber.equals(participant.getVoiceMediaNumber())
                            || currentCallNumber.equals(participant.getTranslatedNumber())
                            || currentCallNumber.equals(participant.getCallbackNumber())
                    )
            ) {
                return currentCallNumber;
            }

            if (!TextUtils.isEmpty(participant.getCallbackNumber())) {
                String conversationNumber = getNumberForPhoneType(participant);
                // Inside this branch the callback number is non-empty, so getFirstAvailableNumber
                // returns it and the fallback below is always the callback number.
                String firstAvailableNumber = getFirstAvailableNumber(participant);

                // Fall back to the first available number if no number matches the phone type
                if (TextUtils.isEmpty(conversationNumber)) {
                    conversationNumber = firstAvailableNumber;
                }
                return conversationNumber;
            }
        }

        return "";
    }

    /** Called to reset config parameters where necessary.
     */
    public static void resetConfigDefaults() {
        final SettingsDelegate configDelegate = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();

        // When isFteEnabled is false, the welcome version is set and every listed Fte flag is
        // marked started on the settings delegate; when it is true nothing changes.
        if (!configDelegate.isFteEnabled()) {
            configDelegate.setWelcomeVersion("7");
            configDelegate.markSelfManagementFteStarted();
            configDelegate.markRoomListFteStarted();
            configDelegate.markEmoticonsAnimatedFteStarted();
            configDelegate.markAllRoomFteStarted();
            configDelegate.markMentionFteStarted();
            configDelegate.markAcVideoLayoutFteStarted();
            configDelegate.markAcVideoOnOffFteStarted();
            configDelegate.markCreateSpaceFteStarted();
            configDelegate.markSpaceInfoFteStarted();
            configDelegate.markCheckPresenceFteStarted();
            configDelegate.markSendEcmFteStarted();
        }
    }

    private static String getNumberForPhoneType(TelephonyConversationParticipant participant) {
        PhoneNumberType voiceMediaPhoneType = participant.getVoiceMediaPhoneType();
        String callbackNumber = participant.getCallbackNumber();
        Contact contact = participant.getContact();

        String res = "";
        // A null contact returns "" before any type check, even for a SIP callback number.
        if (contact == null) return res;

        // A callback number that passes isValidSipUri selects the participant's SIP URI whatever
        // the phone type; otherwise the contact's number for Business, Mobile, Other or Home is
        // used, and any other type leaves "".
        if (JabberUtils.isValidSipUri(callbackNumber)) {
            res = participant.getSipUri();
        } else if (voiceMediaPhoneType.equals(PhoneNumberType.Business)) {
            res = ContactPhones.getBusinessNumber(contact);
        } else if (voiceMediaPhoneType.equals(PhoneNumberType.Mobile)) {
            res = ContactPhones.getMobileNumber(contact);
        } else if (voiceMediaPhoneType.equals(PhoneNumberType.Other)) {
            res = ContactPhones.getOtherNumber(contact);
        } else if (voiceMediaPhoneType.equals(PhoneNumberType.Home)) {
            res = ContactPhones.getHomeNumber(contact);
        }

        Logger.debug(Logger.LoggerModule.TELEPHONY, JabberUtils.class, "matched phone type",
                "type = %s, number = %s", voiceMediaPhoneType, res);

        return res;
    }

    /**
     * @return the callback number if set, else the translated number if set, else the voice media number.
     */
    private static String getFirstAvailableNumber(TelephonyConversationParticipant participant) {
        String callbackNumber = participant.getCallbackNumber();
        String translatedNumber = participant.getTranslatedNumber();
        String voiceMediaNumber = participant.getVoiceMediaNumber();
        Logger.debug(Logger.LoggerModule.TELEPHONY, JabberUtils.class, "get conversation numbers",
                "callback = %s, translated = %s, voicemeidia = %s",
                callbackNumber, translatedNumber, voiceMediaNumber);
        return TextUtils.isEmpty(callbackNumber) ? (TextUtils.isEmpty(translatedNumber) ? voiceMediaNumber : translatedNumber) : callbackNumber;
    }

    /**
     * Two passes over the contact's numbers: an exact text match first, then, only if nothing
     * matched, a match on the telephony controller's translated form of the number. The first
     * match in list order wins; a null vector or no match gives null.
     */
    private static PhoneNumberType findPhoneNumberType(Contact contact, String number) {
        PhoneNumberType res = null;
        PhoneNumberVector pnv = contact.getPhoneNumbers();
        if (pnv == null) return res;
        long size = pnv.size();
        for (int i = 0; i < size; i++) {
            PhoneNumber pn = pnv.get(i);
            if (TextUtils.equals(pn.getNumber(), number)) {
                res = pn.getType();
                break;
            }
        }
        if (res == null) {
            final String number2 = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController()
                    .translateNumber(number);
            for (int i = 0; i < size; i++) {
                PhoneNumber pn = pnv.get(i);
                if (TextUtils.equals(pn.getNumber(), number2)) {
                    res = pn.getType();
                    break;
                }
            }
        }
        return res;
    }

    public static String getPhoneLabel(Contact contact, String number, Context context) {
        String res = "";
        // Same two-step match as findPhoneNumberType, but over the phones from
        // ContactPhones.getPhonesWithP2p, returning the label string of the first match; no phones
        // or no match gives "".
        List<Phone> valid = ContactPhones.getPhonesWithP2p(contact, false);
        if (valid == null || valid.isEmpty()) return res;

        for (int i = 0; i < valid.size(); i++) {
            if (valid.get(i).number.equals(number)) {
                return context.getString(valid.get(i).stringId);
            }
        }
        String tt = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().translateNumber(number);
        for (int i = 0; i < valid.size(); i++) {
            if (valid.get(i).number.equals(tt)) {
                return context.getString(valid.get(i).stringId);
            }
        }

        return res;
    }

    public static void hideBetaTag(View view) {
        View betaTag = view.findViewById(R.id.beta_tag);
        // INVISIBLE rather than GONE keeps the tag's space in the layout; a view without a
        // beta_tag child is left alone.
        if (betaTag != null) betaTag.setVisibility(View.INVISIBLE);
    }

    /**
     * Uses the application context, so no activity is needed; the toast uses LENGTH_SHORT.
     */
    public static void showToast(@StringRes int resId) {
        ToastHelper.makeToastFromResource(JabberApplication.getApplication().getApplicationContext(),
                resId, Toast.LENGTH_SHORT).show();

    }

    /**
     * Transliterates the string based on the default locale's language.
     *
     * @param origin orig string
     * @return transliterated string base on Locale default language.
     */

    @NonNull
    public static String translateForLocale(@NonNull String origin) {
        // Chooses by the default locale's language code: "zh" goes through Pinyin.convert, "ja"
        // through JapaneseTextConverter.romajiToKana, and every other language returns origin
        // unchanged.
        String language = Locale.getDefault().getLanguage();
        switch (language) {
            case "zh":
                return Pinyin.convert(origin, "");

            case "ja":
                return JapaneseTextConverter.romajiToKana(origin);

        }
        return origin;
    }

    public static String substringFromComma(String number) {
        int commaPos = JabberUtils.indexOfComma(number);
        // Returns the part from the first comma on, comma included: "12345,678" gives ",678". No
        // comma gives "", and so does empty text.
        return commaPos < 0 || TextUtils.isEmpty(number) ? "" : number.substring(commaPos);
    }

    /**
     * Lets the activity show over the lock screen, turn the screen on and keep it on.
     *
     * @param dismissKeyguard Whether to also dismiss the keyguard.
     */
    public static void setupLockScreenWindow(final Activity activity, final boolean dismissKeyguard) {
        // FLAG_DISMISS_KEYGUARD is added only on request. setShowWhenLocked and
        // FLAG_SHOW_WHEN_LOCKED both ask to show over the lock screen, one on the activity and one
        // on the window.
        Window window = activity.getWindow();
        if (dismissKeyguard) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        activity.setShowWhenLocked(true);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * Caps the text at three characters: 150 gives "99+", 99 gives "99"; zero and negative counts
     * are printed as they are.
     */
    public static String formatBadgeCount(int count) {
        return count > 99 ? "99+" : String.valueOf(count);
    }

    /**
     * Set the name to account name in order: display name, username, credentials username.
     */
    public static void setDisplayName(@NonNull final TextView txtView) {
        // If all three sources are empty, the TextView keeps whatever text it already had.
        String name = JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().getSelfDisplayName();
        if (TextUtils.isEmpty(name)) {
            name = JcfServiceManager.getInstance().getSystemServiceManager().getSignedInUsername();
            if (!TextUtils.isEmpty(name)) {
                txtView.setText(name);
            } else {
                Credentials credential = JcfServiceManager.getInstance().getSystemServiceManager().getCredentials();
                if (credential != null && !TextUtils.isEmpty(credential.getUsername())) {
                    txtView.setText(credential.getUsername());
                }
            }
        } else {
            txtView.setText(name);
        }
    }

    /**
     * Returns the domain part of an email or initialId.
     * @param emailOrInitialId an email or initialId
     * @return domain from the email or initialId.
     */
    public static String getEmailDomain(String emailOrInitialId) {
        String domain = "";
        if (TextUtils.isEmpty(emailOrInitialId)) return domain;
        int i = emailOrInitialId.lastIndexOf('@');
        if (i > 0) {
            domain = emailOrInitialId.substring(i + 1);
        }
        return domain;
    }

    /**
     * Truncates the string for display.
     * @param origin orig string
     * @return truncated at 14 characters for display.
     */
    public static String truncateForDisplay(String origin) {
        // A string of 14 characters or fewer comes back unchanged.
        return truncateWithEllipsis(origin, 14);
    }

    /**
     * Truncates the string and appends an ellipsis.
     * @param origin orig string
     * @param count truncate after count characters.
     * @return truncated at specified characters for display.
     */
    public static String truncateWithEllipsis(final String origin, int count) {
        if (origin != null && origin.length() > count) {
            // Longer strings keep count characters and get the &#8230; ellipsis entity; the whole
            // result goes through Html.fromHtml, so markup or entities in the kept text are
            // interpreted too. With count 3, "abcdef" gives "abc…"; strings no longer than count
            // come back as is, and null becomes "".
            return Html.fromHtml(origin.substring(0, count) + "&#8230;").toString();
        } else {
            return origin == null ? "" : origin;
        }
    }

}
