/*
 * Text view showing the current day of month while it is attached to a window. On attach it
 * registers a receiver for minute-tick, time-change and time-zone-change broadcasts on the view's
 * handler and runs dayUpdater, which sets the text and posts itself again with the time from
 * nextMidnightMillis. Each broadcast cancels the pending dayUpdater and runs it at once, and
 * detach unregisters the receiver and removes any pending run. receiverRegistered keeps register
 * and unregister paired across repeated attach and detach.
 */
package com.cisco.jabber.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarDataText extends AppCompatTextView {
    private boolean receiverRegistered;
    private Calendar calendar;

    private final BroadcastReceiver timeChangeReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            // Only the time-zone broadcast carries the new zone ID, and it rebuilds the calendar
            // in that zone before the text is refreshed.
            if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                final String tz = intent.getStringExtra("time-zone");
                setCalendarTimeZone(tz);
            }
            // Removing first keeps a single pending dayUpdater post, since run() posts itself
            // again.
            getHandler().removeCallbacks(dayUpdater);
            dayUpdater.run();
        }
    };

    private final Runnable dayUpdater = new Runnable() {
        @Override
        public void run() {
            updateDayText();
            getHandler().postAtTime(this, nextMidnightMillis());
        }
    };

    public CalendarDataText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCalendar();
    }

    private void setCalendarTimeZone(String tz) {
        if (tz != null) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone(tz));
        } else {
            calendar = Calendar.getInstance();
        }
    }

    private void initCalendar() {
        setCalendarTimeZone(null);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Builds the time from the default time zone rather than the field calendar and leaves
     * milliseconds untouched, so at 14:30:12.345 it gives tomorrow at 00:00:00.345.
     */
    private long nextMidnightMillis() {
        final Calendar nextDay = Calendar.getInstance();
        nextDay.set(Calendar.HOUR_OF_DAY, 0);
        nextDay.set(Calendar.MINUTE, 0);
        nextDay.set(Calendar.SECOND, 0);
        nextDay.add(Calendar.DATE, 1);
        return nextDay.getTimeInMillis();
    }


    private void updateDayText() {
        if (isAttachedToWindow()) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            // "d" is the day of month without a leading zero, e.g. 7.
            setText(DateFormat.format("d", calendar));
        }
    }

    private void registerTimeReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Passing the view's handler delivers broadcasts on that handler's thread; getHandler is
        // read here from onAttachedToWindow, after super has attached the view.
        getContext().registerReceiver(timeChangeReceiver, filter, null, getHandler());
    }

    private void unregisterTimeReceiver() {
        getContext().unregisterReceiver(timeChangeReceiver);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!receiverRegistered) {
            receiverRegistered = true;
            registerTimeReceiver();
            // Resets to the default zone on every attach, since zone changes while detached are
            // not received.
            setCalendarTimeZone(null);
            dayUpdater.run();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (receiverRegistered) {
            unregisterTimeReceiver();
            getHandler().removeCallbacks(dayUpdater);
            receiverRegistered = false;
        }
    }
}
