/*
 * Lists calendar meetings through the meeting service's asynchronous callback. onViewCreated sets
 * up the list, registers meetingCallback and asks for meetings in a one-week window from now. The
 * callback copies the results and posts them to the main thread, where showMeetings replaces the
 * adapter's data. onDestroyView unregisters the callback and drops any pending post, so no result
 * reaches a destroyed view.
 */
package com.cisco.jabber.calendar;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseFragment;
import com.cisco.jabber.jcf.meetingservicemodule.MeetingCallback;
import com.cisco.jabber.jcf.meetingservicemodule.MeetingErrorCode;
import com.cisco.jabber.jcf.meetingservicemodule.MeetingInfo;
import com.cisco.jabber.jcf.meetingservicemodule.MeetingInfoVector;
import com.cisco.jabber.jcf.meetingservicemodule.MeetingService;
import com.cisco.jabber.jcf.meetingservicemodule.MeetingTime;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.compat.ViewUtils;

/**
 * The meetings of the user's calendar from now until a week ahead, soonest first. Tapping a
 * meeting opens its join link.
 */
public class MeetingsFragment extends BaseFragment {
    /**
     * Seven days in milliseconds, the width of the window passed to listMeetings.
     */
    private static final long RANGE_MILLIS = 7 * DateUtils.DAY_IN_MILLIS;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The backing list shared by the adapter and showMeetings; it is only touched on the main
     * thread.
     */
    private final List<MeetingInfo> meetings = new ArrayList<>();
    private final MeetingAdapter adapter = new MeetingAdapter();
    private MeetingService meetingService;
    private TextView emptyView;

    private final MeetingCallback meetingCallback = new MeetingCallback() {
        @Override
        public void onMeetingListed(MeetingTime meetingTime, MeetingInfoVector meetingInfoVector,
                                    MeetingErrorCode meetingErrorCode) {
            // The vector is copied here, on the callback's thread, so the posted Runnable carries
            // a plain list. The error code is not looked at, and an empty result just shows the
            // empty view.
            final List<MeetingInfo> listed = new ArrayList<>();
            for (int i = 0; i < meetingInfoVector.size(); i++) {
                listed.add(meetingInfoVector.get(i));
            }
            mainHandler.post(() -> showMeetings(listed));
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meetings_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = ViewUtils.requireViewByIdOrThrow(view, R.id.meeting_list);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        list.setAdapter(adapter);
        emptyView = ViewUtils.requireViewByIdOrThrow(view, R.id.meeting_empty);
        meetingService = SFHelper.getMeetingService();
        // Registered before listMeetings, so the reply cannot arrive before a listener is in
        // place.
        meetingService.registerMeetingCallback(meetingCallback);
        long now = System.currentTimeMillis();
        // Both bounds are epoch milliseconds: from now to now plus RANGE_MILLIS.
        meetingService.listMeetings(now, now + RANGE_MILLIS);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (meetingService != null) {
            meetingService.unregisterMeetingCallback(meetingCallback);
        }
        // A null token removes every queued callback, including a showMeetings post that is still
        // waiting.
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void showMeetings(List<MeetingInfo> listed) {
        // A result that lands after the view is gone is ignored.
        if (getView() == null) {
            return;
        }
        meetings.clear();
        meetings.addAll(listed);
        // Sorted ascending by start time, so meetings starting at 15:00, 09:00 and 11:00 show as
        // 09:00, 11:00, 15:00.
        Collections.sort(meetings, (first, second) -> Long.compare(first.getStartTime(), second.getStartTime()));
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(meetings.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void join(MeetingInfo meeting) {
        // A meeting without a join link does nothing on tap.
        if (TextUtils.isEmpty(meeting.getJoinUrl())) {
            return;
        }
        try {
            // The link may arrive XML-escaped, as the meeting manager's join links do.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(meeting.getJoinUrl().replace("&amp;", "&"))));
        } catch (ActivityNotFoundException e) {
            Logger.warn(Logger.LoggerModule.MEETING, this, "join", "no app for %s", meeting.getJoinUrl());
        }
    }

    @Override
    public boolean isStateSatisfied() {
        return true;
    }

    private class MeetingAdapter extends RecyclerView.Adapter<MeetingViewHolder> {
        @NonNull
        @Override
        public MeetingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MeetingViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.meeting_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MeetingViewHolder holder, int position) {
            holder.bind(meetings.get(position));
        }

        @Override
        public int getItemCount() {
            return meetings.size();
        }
    }

    private class MeetingViewHolder extends RecyclerView.ViewHolder {
        private final TextView topicView;
        private final TextView timeView;
        /**
         * Set by bind and read by the click listener, so a recycled row opens the meeting it
         * currently shows.
         */
        private MeetingInfo meeting;

        MeetingViewHolder(View itemView) {
            super(itemView);
            topicView = ViewUtils.requireViewByIdOrThrow(itemView, R.id.meeting_topic);
            timeView = ViewUtils.requireViewByIdOrThrow(itemView, R.id.meeting_time);
            // One listener per holder; it reads the meeting field at click time rather than
            // capturing a MeetingInfo.
            itemView.setOnClickListener(v -> join(meeting));
        }

        void bind(MeetingInfo meetingInfo) {
            meeting = meetingInfo;
            topicView.setText(meetingInfo.getTopic());
            // Start and end go to formatDateRange together, which with these flags shows weekday,
            // date and time for the whole range.
            timeView.setText(DateUtils.formatDateRange(itemView.getContext(), meetingInfo.getStartTime(),
                    meetingInfo.getEndTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_SHOW_WEEKDAY));
        }
    }
}
