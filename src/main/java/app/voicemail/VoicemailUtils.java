/*
 * Formatting helpers for voicemail: elapsed and spoken-style durations, the sender and caller
 * names to display, and subjects with reply or forward prefixes removed.
 */
package app.voicemail;

import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.cisco.jabber.jcf.voicemailservicemodule.Voicemail;

import java.util.Locale;

public final class VoicemailUtils {

    public static String formatElapsed(long timeMs) {
        // Milliseconds are truncated to whole seconds; for example, 65500 ms becomes 65 s and is
        // shown as "01:05".
        return DateUtils.formatElapsedTime(timeMs / DateUtils.SECOND_IN_MILLIS);
    }

    public static String formatDurationLong(long timeMs) {
        MeasureFormat durationFormat = MeasureFormat.getInstance(Locale.getDefault(), MeasureFormat.FormatWidth.SHORT);

        // For example, 3725000 ms is 3725 s, which splits into 1 hour, 2 minutes and 5 seconds.
        // Zero minutes are still listed when hours are present.
        long sec = timeMs / DateUtils.SECOND_IN_MILLIS;
        long hours = sec / 3600L;
        sec = sec - hours * 3600L;
        long minutes = sec / 60L;
        sec = sec - minutes * 60L;
        if (hours > 0) {
            return durationFormat.formatMeasures(
                    new Measure(hours, MeasureUnit.HOUR),
                    new Measure(minutes, MeasureUnit.MINUTE),
                    new Measure(sec, MeasureUnit.SECOND));
        } else if (hours == 0 && minutes > 0) {
            return durationFormat.formatMeasures(
                    new Measure(minutes, MeasureUnit.MINUTE),
                    new Measure(sec, MeasureUnit.SECOND));
        } else { // audio duration less than 1 min
            return durationFormat.formatMeasures(
                    new Measure(sec, MeasureUnit.SECOND));
        }
    }

    public static String getSenderDisplay(Voicemail voicemail) {
        String display = "";
        if (voicemail != null) {
            String email = voicemail.getSenderInfo().getSmtpAddress();
            if (!TextUtils.isEmpty(email))
                display = email.split("@")[0];
            // When the local part equals this fixed string, the caller number is used instead.
            if ("unityconnection".equals(display)) // fall back to  caller number
                display = voicemail.getCallerNumber();
        }
        return display;
    }

    public static String getCallerDisplayName(Voicemail voicemail) {
        String display = "";
        if (voicemail != null) {
            display = voicemail.getCallerName();
            // A name made of two identical words is collapsed to one, so "Sam Sam" becomes "Sam".
            String[] token = display.split(" ");
            if (token.length == 2 && token[0].equals(token[1]))
                display = token[0];
            // An empty caller name falls back to the sender display.
            if (TextUtils.isEmpty(display)) {
                display = getSenderDisplay(voicemail);
            }
        }
        return display;
    }

    public static String stripReplyPrefix(String subject) {
        String finalSource = "";
        if (subject != null) {
            // Removes every "RE: " and "FW: " anywhere in the subject. Matching is case-sensitive,
            // so "Re: " stays, and null gives "".
            finalSource = subject.replaceAll("(RE: )|(FW: )", "");
        }
        return finalSource;
    }
}
