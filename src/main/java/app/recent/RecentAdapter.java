/*
 * Binds call history entries to list rows and applies minimal updates when the list changes.
 * onBindViewHolder takes one of two paths. Entries with no remote participants get a bare row
 * showing the dialed number or an "unknown" string with a default picture. Other entries go
 * through the bind helpers for name, number type, time, count, presence, photo and call direction.
 * Both paths then build a spoken description from the finished label texts. updateRecents replaces
 * the list outright when it was empty and otherwise diffs by eventId and read flag, while an
 * observer added on attach announces the item count on full data changes.
 */
package app.recent;

import app.callhistory.CallHistoryFilter.CallLogEntry;
import app.compat.AccessibilityUtils;
import app.startup.DynamicUIUtil;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryCallProtocolType;
import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryMediaType;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.utils.ContactUtils;
import com.cisco.jabber.utils.DateTimeUtil;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.widget.choice.SelectableAdapter;
import com.cisco.jabber.widget.update.ContactFinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class RecentAdapter extends SelectableAdapter<RecentCallViewHolder, CallLogEntry> implements ContactFinder {

    /**
     * updateRecents replaces this list with a fresh copy rather than editing it in place. The diff
     * callback reads the old contents through this field before the reassignment.
     */
    private ArrayList<CallLogEntry> recents;
    /**
     * Kept so that onDetachedFromRecyclerView can unregister the observer added in
     * onAttachedToRecyclerView.
     */
    private RecyclerView.AdapterDataObserver dataObserver;

    public RecentAdapter() {
        this.recents = new ArrayList<>();
    }

    /**
     * Joins all six parts with commas and does not skip empty ones. For example, ("Ann", "",
     * "Available", "Mobile,", "10:30", "Missed") gives "Ann,,Available,Mobile,,10:30,Missed". The
     * doubled comma after Mobile comes from the comma that bindDialedNumber appends.
     */
    private String joinDescription(final String str1, final String str2, final String str3, final String str4, final String str5, final String str6) {
        return str1 + "," + str2 + "," + str3 + "," + str4 + "," + str5 + "," + str6;
    }

    /**
     * When photos are visible, the icon is picked in priority order: conference, voicemail, no
     * participant, then the first participant's avatar. Only that last case can be clickable, and
     * only outside selection mode. When photos are hidden, just a non-conference voicemail entry
     * with a participant gets a content description from its first participant.
     */
    private void bindPhoto(RecentCallViewHolder viewHolder, CallLogEntry logEntry) {
        if (JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isPhotoVisible()) {
            viewHolder.avatar.setPhotoVisibility(View.VISIBLE);
            if (logEntry.conference) {
                viewHolder.avatar.setImageResource(R.drawable.ic_group_contact);
                viewHolder.avatar.setClickable(false);
            } else if (logEntry.mediaType == CommunicationHistoryMediaType.HISTORY_MEDIATYPE_VOICEMAIL) {
                viewHolder.avatar.setImageResource(R.drawable.recents_voicemail);
                viewHolder.avatar.setClickable(false);
            } else if (logEntry.remoteParticipants == null || logEntry.remoteParticipants.isEmpty()) {
                viewHolder.avatar.setImageResource(R.drawable.ic_contact_picture_180_holo_light);
                viewHolder.avatar.setClickable(false);
            } else {
                viewHolder.avatar.setClickable(!isInSelectionMode());
                Contact contact = logEntry.remoteParticipants.get(0);
                viewHolder.avatar.setAvatar(contact);
            }
        } else {
            viewHolder.avatar.setPhotoVisibility(View.GONE);
            if (!logEntry.conference && logEntry.mediaType == CommunicationHistoryMediaType.HISTORY_MEDIATYPE_VOICEMAIL) {
                if (logEntry.remoteParticipants != null && !logEntry.remoteParticipants.isEmpty()) {
                    Contact contact = logEntry.remoteParticipants.get(0);
                    viewHolder.avatar.setViewContentDescription(contact);
                }
            }
        }
    }

    /**
     * The localized direction string is stored as the icon's tag, and onBindViewHolder reads it
     * back as the last part of the row description. Missed calls color both the name and the count
     * red, and the other two types use the normal text color.
     */
    private void bindCallType(RecentCallViewHolder viewHolder, CallLogEntry logEntry) {
        View view = viewHolder.avatar;
        Context context = view.getContext();
        int textColor = ResourcesCompat.getColor(context.getResources(), R.color.text_color_c1, context.getTheme());
        int callHistoryRed = ResourcesCompat.getColor(context.getResources(), R.color.callhistory_red, context.getTheme());
        // 1000 missed, 1001 incoming, 1002 outgoing
        switch (logEntry.callType) {
            case 1000:
                viewHolder.callTypeIcon.setImageResource(R.drawable.missed_call);
                viewHolder.callTypeIcon.setTag(context.getResources().getString(R.string.call_type_missed));
                viewHolder.callerNameLabel.setTextColor(callHistoryRed);
                viewHolder.callCountLabel.setTextColor(callHistoryRed);
                break;
            case 1001:
                viewHolder.callTypeIcon.setImageResource(R.drawable.incoming_call);
                viewHolder.callTypeIcon.setTag(context.getResources().getString(R.string.call_type_incoming));
                viewHolder.callerNameLabel.setTextColor(textColor);
                viewHolder.callCountLabel.setTextColor(textColor);
                break;
            case 1002:
                viewHolder.callTypeIcon.setImageResource(R.drawable.outgoing_call);
                viewHolder.callTypeIcon.setTag(context.getResources().getString(R.string.call_type_outgoing));
                viewHolder.callerNameLabel.setTextColor(textColor);
                viewHolder.callCountLabel.setTextColor(textColor);
                break;
        }
    }

    /**
     * For a P2P entry, the button needs a first participant and both dialer checks to pass. For
     * other entries, a SIP URI dialed number is disabled only when SIP URI dialing is off, and
     * every other case is enabled.
     */
    private void bindCallEnabled(RecentCallViewHolder viewHolder, CallLogEntry logEntry) {
        if (logEntry.protocolType == CommunicationHistoryCallProtocolType.HISTORY_CALLPROTOCOL_TYPE_P2P) {
            if (logEntry.remoteParticipants == null || logEntry.remoteParticipants.isEmpty()) {
                viewHolder.callButton.setEnabled(false);
            } else {
                TelephonyController dialer = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
                Contact contact = logEntry.remoteParticipants.get(0);
                viewHolder.callButton.setEnabled(dialer.canStartP2PConversation() && dialer.canStartP2PConversationWithContact(contact));
            }
        } else if (JabberUtils.isValidSipUri(logEntry.dialedNumber) && !JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isSipUriDiallingEnabled()) {
            viewHolder.callButton.setEnabled(false);
        } else {
            viewHolder.callButton.setEnabled(true);
        }
    }

    /**
     * A conference always shows the fixed conference label instead of any display name. An empty
     * display name hides the label.
     */
    private void bindDisplayName(RecentCallViewHolder viewHolder, CallLogEntry logEntry) {
        if (logEntry.conference) {
            viewHolder.callerNameLabel.setVisibility(View.VISIBLE);
            viewHolder.callerNameLabel.setText(R.string.recent_conference_call);
        } else if (TextUtils.isEmpty(logEntry.getDisplayName())) {
            viewHolder.callerNameLabel.setVisibility(View.GONE);
        } else {
            viewHolder.callerNameLabel.setVisibility(View.VISIBLE);
            viewHolder.callerNameLabel.setText(logEntry.getDisplayName());
        }
    }

    /**
     * The count appears only when an entry groups more than one event. For example, three event
     * ids show "(3)" and one id hides the label.
     */
    private void bindCount(RecentCallViewHolder viewHolder, CallLogEntry logEntry) {
        if (logEntry.eventIds.size() <= 1) {
            viewHolder.callCountLabel.setVisibility(View.GONE);
        } else {
            viewHolder.callCountLabel.setVisibility(View.VISIBLE);
            viewHolder.callCountLabel.setText(String.format(Locale.getDefault(), "(%d)", logEntry.eventIds.size()));
        }
    }

    /**
     * The label is cleared first because holders are reused. The phone type comes from matching
     * the dialed number against the first participant, P2P overrides it, and a result of 0 means
     * no match. If that leaves the label empty, it is hidden when the dialed number is empty or
     * equals the display name ignoring case. Otherwise it shows P2P, SIP URI or the raw number.
     * Every case then appends a comma, even when hidden. For example, "5551234" with no type
     * becomes "5551234,".
     */
    private void bindDialedNumber(RecentCallViewHolder viewHolder, CallLogEntry logEntry) {
        viewHolder.phoneTypeLabel.setText("");
        viewHolder.phoneTypeLabel.setVisibility(View.VISIBLE);
        if (logEntry.remoteParticipants != null && !logEntry.remoteParticipants.isEmpty() && !TextUtils.isEmpty(logEntry.getContactUri()) && !TextUtils.isEmpty(logEntry.dialedNumber)) {
            int phoneTypeStringRes = JabberUtils.getPhoneTypeStringRes(logEntry.remoteParticipants.get(0), logEntry.dialedNumber);
            if (logEntry.protocolType == CommunicationHistoryCallProtocolType.HISTORY_CALLPROTOCOL_TYPE_P2P) {
                phoneTypeStringRes = R.string.profile_item_phone_type_p2p;
            }
            if (phoneTypeStringRes != 0) {
                viewHolder.phoneTypeLabel.setText(phoneTypeStringRes);
            }
        }
        if (TextUtils.isEmpty(viewHolder.phoneTypeLabel.getText())) {
            if (logEntry.dialedNumber.equalsIgnoreCase(logEntry.getDisplayName()) || logEntry.dialedNumber.isEmpty()) {
                viewHolder.phoneTypeLabel.setVisibility(View.GONE);
            } else if (logEntry.protocolType == CommunicationHistoryCallProtocolType.HISTORY_CALLPROTOCOL_TYPE_P2P) {
                viewHolder.phoneTypeLabel.setText(R.string.profile_item_phone_type_p2p);
            } else if (JabberUtils.isValidSipUri(logEntry.dialedNumber)) {
                viewHolder.phoneTypeLabel.setText(R.string.profile_phone_type_sip_uri);
            } else {
                viewHolder.phoneTypeLabel.setText(logEntry.dialedNumber);
            }
        }
        viewHolder.phoneTypeLabel.setText(String.format("%s,", viewHolder.phoneTypeLabel.getText().toString()));
    }

    /**
     * The presence indicator is shown only when the entry has a contact URI, is not a conference,
     * presence is enabled and a participant exists. It always reflects the first participant, and
     * all other cases hide it with INVISIBLE so the row keeps its space.
     */
    public static void bindAvatar(RecentCallViewHolder holder, CallLogEntry item) {
        if (TextUtils.isEmpty(item.getContactUri()) || item.conference) {
            holder.avatar.updatePresenceVisibility(null, View.INVISIBLE);
        } else {
            if (ContactUtils.isPresenceEnabled() && item.remoteParticipants != null && !item.remoteParticipants.isEmpty()) {
                holder.avatar.updatePresenceVisibility(item.remoteParticipants.get(0), View.VISIBLE);
            } else {
                holder.avatar.updatePresenceVisibility(null, View.INVISIBLE);
            }
        }
    }

    private void bindTime(RecentCallViewHolder viewHolder, CallLogEntry logEntry) {
        viewHolder.timestampLabel.setText(DateTimeUtil.formatTimestamp(viewHolder.timestampLabel.getContext(), logEntry.datetime, null));
    }

    /**
     * Returns the first participant or null. The row description uses it for presence text, and
     * ContactFinder callers use it to look up rows by contact.
     */
    @Override
    public Contact getContact(int index) {
        CallLogEntry item = getItem(index);
        if (item.remoteParticipants != null && !item.remoteParticipants.isEmpty()) {
            return item.remoteParticipants.get(0);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return recents.size();
    }

    /**
     * Uses the entry's eventId, the same key that updateRecents treats as item identity when
     * diffing.
     */
    @Override
    public long getItemId(int position) {
        return recents.get(position).eventId;
    }

    @Override
    protected CallLogEntry getItem(int position) {
        return recents.get(position);
    }

    /**
     * Tablets always hide the call button. In selection mode the checkbox replaces the call button
     * and the avatar stops taking clicks. Leaving selection mode restores the button only on
     * phones.
     */
    @Override
    public void onBindViewHolder(@NonNull RecentCallViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        Context context = viewHolder.avatar.getContext();
        if (DynamicUIUtil.isTablet(context)) {
            viewHolder.callButton.setVisibility(View.GONE);
        }
        if (isInSelectionMode()) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.avatar.setClickable(false);
            viewHolder.callButton.setVisibility(View.GONE);
        } else {
            viewHolder.avatar.setClickable(true);
            viewHolder.checkBox.setVisibility(View.GONE);
            if (!DynamicUIUtil.isTablet(context)) {
                viewHolder.callButton.setVisibility(View.VISIBLE);
            }
        }
        if (!recents.isEmpty()) {
            CallLogEntry item = getItem(position);
            // The bare path sets the label, picture, time and presence directly instead of calling
            // the helpers for name, number, avatar and photo. Only the count and call type helpers
            // are shared with the full path.
            if (item.remoteParticipants == null || item.remoteParticipants.isEmpty()) {
                if (!TextUtils.isEmpty(item.dialedNumber)) {
                    viewHolder.callerNameLabel.setText(item.dialedNumber);
                } else {
                    viewHolder.callerNameLabel.setText(R.string.general_unknown_std);
                }
                viewHolder.callerNameLabel.setVisibility(View.VISIBLE);
                viewHolder.phoneTypeLabel.setVisibility(View.GONE);
                viewHolder.avatar.setImageResource(R.drawable.ic_contact_picture_180_holo_light);
                viewHolder.avatar.setClickable(false);
                viewHolder.timestampLabel.setText(DateTimeUtil.formatTimestamp(context, item.datetime, null));
                bindCount(viewHolder, item);
                viewHolder.avatar.updatePresenceVisibility(null, View.INVISIBLE);
                bindCallType(viewHolder, item);
            } else {
                Logger.debug(
                    Logger.LoggerModule.RECENT,
                    this,
                    "getCallEvent",
                    "contact uri = %s, display name = %s, dialed number = %s, call type = %s",
                    new Object[] {item.getContactUri(), item.getDisplayName(), item.dialedNumber, item.callType});
                bindDisplayName(viewHolder, item);
                bindDialedNumber(viewHolder, item);
                bindTime(viewHolder, item);
                bindCount(viewHolder, item);
                bindAvatar(viewHolder, item);
                bindPhoto(viewHolder, item);
                bindCallType(viewHolder, item);
            }
            // Runs on both paths, after the caller name label holds either a dialed number or a
            // display name.
            AccessibilityUtils.readAsDigits(viewHolder.callerNameLabel);
            bindCallEnabled(viewHolder, item);
            viewHolder.bind(item);
            // In selection mode the row description is cleared. Otherwise it is rebuilt from label
            // texts that the bind steps above have just set, so those steps must run first.
            if (isInSelectionMode()) {
                viewHolder.itemView.setContentDescription(null);
            } else {
                // The count part is filled only above one event. For example, two events yield the
                // call_count string formatted with "2", while one event yields an empty part.
                int count = item.eventIds.size();
                viewHolder.itemView.setContentDescription(
                    joinDescription(
                        viewHolder.callerNameLabel.getText().toString(),
                        count > 1 ? context.getString(R.string.call_count, String.valueOf(count)) : "",
                        ContactUtils.getPresenceDescription(viewHolder.itemView.getContext(), getContact(position)),
                        viewHolder.phoneTypeLabel.getText().toString(),
                        viewHolder.timestampLabel.getText().toString(),
                        (String) viewHolder.callTypeIcon.getTag()));
            }
        }
    }

    /**
     * An empty payload list means a full bind. Each "contactName" payload rebinds only the name,
     * for entries with participants, and clears that label's own description. Any other payload
     * triggers a full bind, once for each such payload in the list.
     */
    @Override
    public void onBindViewHolder(@NonNull RecentCallViewHolder viewHolder, int position, @NonNull List<Object> payloads) {
        if (payloads.size() == 0) {
            onBindViewHolder(viewHolder, position);
            return;
        }
        for (Object payload : payloads) {
            // The "contactName" payload only refreshes the caller name
            if (Objects.equals(payload, "contactName")) {
                CallLogEntry item = getItem(position);
                if (item.remoteParticipants != null && !item.remoteParticipants.isEmpty()) {
                    bindDisplayName(viewHolder, item);
                    viewHolder.callerNameLabel.setContentDescription(null);
                }
            } else {
                onBindViewHolder(viewHolder, position);
            }
        }
    }

    @NonNull
    @Override
    public RecentCallViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recent_list, parent, false);
        return new RecentCallViewHolder(itemView);
    }

    /**
     * Each attach registers a new observer. It announces the item count when onChanged fires,
     * which notifyDataSetChanged triggers but DiffUtil's range notifications do not.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        registerAdapterDataObserver(dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                AccessibilityUtils.announceItemCount(recyclerView, getItemCount());
            }
        });
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (dataObserver != null) {
            unregisterAdapterDataObserver(dataObserver);
        }
    }

    /**
     * When the current list is empty, the new list is copied with a single full notify and no
     * diff. Otherwise rows match by eventId and count as unchanged only if the read flag and
     * equals both agree. For example, old [A(1), B(2)] and new [C(3), A(1)] dispatch an insert of
     * C, a removal of B, and no change for A if its read flag is the same.
     */
    public void updateRecents(List<CallLogEntry> newList) {
        if (this.recents.size() == 0) {
            this.recents = new ArrayList<>(newList);
            notifyDataSetChanged();
            return;
        }
        DiffUtil.DiffResult res = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                CallLogEntry newCallLog = newList.get(newItemPosition);
                CallLogEntry oldCallLog = recents.get(oldItemPosition);
                return newCallLog.read == oldCallLog.read && newCallLog.equals(oldCallLog);
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                CallLogEntry newCallLog = newList.get(newItemPosition);
                CallLogEntry oldCallLog = recents.get(oldItemPosition);
                return oldCallLog.eventId == newCallLog.eventId;
            }

            @Override
            public int getNewListSize() {
                return newList.size();
            }

            @Override
            public int getOldListSize() {
                return recents.size();
            }
        });
        // The copy is made after calculateDiff, because the callback reads recents as the old
        // list. It is made before dispatch, so the adapter already holds the new list when the
        // change notifications fire.
        this.recents = new ArrayList<>(newList);
        res.dispatchUpdatesTo(this);
    }
}
