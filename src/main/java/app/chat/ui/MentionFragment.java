/*
 * Shows persistent chat mention messages from PersistentChatManager in a RecyclerView, grouped
 * under localized header rows, and opens the matching room when a message is tapped.
 * MentionAdapter keeps one mixed list of header Strings and FilterMatchChatMsg items, and the
 * class of each entry decides both its view type and how it is bound. The fragment is registered
 * on the default EventBus from onViewCreated until onDestroyView. During that time
 * MentionListChangedEvent inserts newly unread messages and BookmarksChangedEvent can clear the
 * detail pane. In dual-pane layouts chats open in the detail frame and a toolbar leads back to
 * PChatListFragment; otherwise ChatActivity is started.
 */
package app.chat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseFragment;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.im.chat.ChatActivity;
import com.cisco.jabber.im.htmlchat.HtmlMessagesFragment;
import com.cisco.jabber.jcf.impresenceservicesmodule.ChatRoomAccessType;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.service.im.data.FilterMatchChatMsg;
import com.cisco.jabber.utils.ChatDateFormatter;
import com.cisco.jabber.utils.Logger;

import app.compat.ViewUtils;
import ui.SkipDisabledDividerItemDecoration;
import app.selection.SingleSelectAdapter;
import app.startup.DynamicUIUtil;
import app.chatroom.PersistentChatManager;
import app.chatroom.AvatarColors;
import app.chatroom.MentionListChangedEvent;
import app.chatroom.BookmarksChangedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MentionFragment extends BaseFragment
        implements SingleSelectAdapter.SelectionListener <FilterMatchChatMsg > {
    private RecyclerView recyclerView;
    /**
     * Null until onCreateView builds it, which is why the MentionListChangedEvent handler checks
     * it before refreshing.
     */
    private MentionAdapter adapter;
    private Toolbar toolbar;

    /**
     * Runs on the main thread because it changes the adapter's list and notifies the RecyclerView.
     * refreshList only inserts unread messages that are not already shown, so existing rows keep
     * their place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MentionListChangedEvent event) {
        if(adapter != null){
            adapter.refreshList(PersistentChatManager.getInstance().getMessages());
        }
    }

    /**
     * In dual-pane layouts, clears the detail pane when there is no active conversation, or when
     * the active one is a members-only room the user is not a member of. Single-pane layouts are
     * left untouched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BookmarksChangedEvent event) {
        if (DynamicUIUtil.isDualPane(getActivity())) {
            IMConversation conversation = JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().getActiveConversation();
            if (conversation != null) {
                if (conversation.isRoomConversation() && conversation.getRoomInfo().getAccessType() == ChatRoomAccessType.MembersOnlyRoom &&
                        !conversation.getRoomInfo().isMember()) {
                    onSelectionCleared();
                }
            } else {
                onSelectionCleared();
            }

        }
    }

    /**
     * Called after each list build or refresh and again when the view is destroyed.
     */
    private void clearUnread() {
        PersistentChatManager.getInstance().toggleVisibility();
    }

    /**
     * In dual-pane layouts a new HtmlMessagesFragment with these arguments replaces the detail
     * frame; otherwise ChatActivity is started with the same extras. commitAllowingStateLoss lets
     * the transaction run even after the activity has saved its state.
     */
    private void openChat(Bundle bundle) {
        if (DynamicUIUtil.isDualPane(getActivity())) {
            Fragment newFragment =  Fragment.instantiate(getActivity(), HtmlMessagesFragment.class.getName());
            newFragment.setArguments(bundle);
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.right_in_quick, 0)
                    .replace(R.id.detail_frame, newFragment).commitAllowingStateLoss();
        } else {
            Intent intent = new Intent(getActivity(), ChatActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * In dual-pane layouts the navigation button swaps this fragment for PChatListFragment in the
     * content frame; single-pane layouts hide the toolbar.
     */
    private void setupToolbar() {
        if (DynamicUIUtil.isDualPane(getActivity())) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setNavigationContentDescription(getString(R.string.sso_back));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Fragment mentionFragment = new PChatListFragment();
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_frame, mentionFragment)
                            .commitAllowingStateLoss();
                }
            });
        } else {
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSelectionCleared() {
        navigate(null, HtmlMessagesFragment.class, ChatActivity.class);
    }

    /**
     * Replaces this fragment with a PChatListFragment whose arguments carry the TO_CHAT_URI extra;
     * that fragment's handleArguments then checks and opens the room. Intents without the extra
     * are ignored.
     */
    @Override
    public void handleIntent(Intent intent) {
        if (intent.hasExtra("TO_CHAT_URI")) {
            Fragment fragment = new PChatListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("TO_CHAT_URI", intent.getStringExtra("TO_CHAT_URI"));
            fragment.setArguments(bundle);
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Null items, such as header rows, are ignored. The mention's sender URI is used as
     * TO_CHAT_URI. With no active conversation for it, the manager opens the chat through a
     * GroupChatLauncher, and history is loaded only if a bookmark exists for the URI. With an
     * active conversation, history is loaded first and the chat is shown directly. Both paths then
     * mark a scroll to the message as pending.
     */
    @Override
    public void onItemClicked(View v, FilterMatchChatMsg item) {
        if (item != null) {
            Logger.info(Logger.LoggerModule.PERSISTENT_CHAT, this, "click the mention item ", null);
            Bundle bundle = new Bundle();
            bundle.putString("TO_CHAT_URI", item.getSenderUri());
            bundle.putString("CHAT_TYPE", IMConversationType.PERSISTENT_GROUP_CHAT.toString());
            if (JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().findActiveConversation(item.getSenderUri()) == null) {
                com.cisco.jabber.service.im.GroupChatLauncher request = new com.cisco.jabber.service.im.GroupChatLauncher(getActivity(), null, bundle);
                PersistentChatManager.getInstance().openChat(request, item.getSenderUri(), true);
                if(PersistentChatManager.getInstance().findBookmarkByUri(item.getSenderUri()) != null)
                    PersistentChatManager.getInstance().loadHistory(item);
            } else {
                PersistentChatManager.getInstance().loadHistory(item);
                openChat(bundle);
            }
            PersistentChatManager.getInstance().setScrollToMessagePending(true);
        }
    }

    private static class TitleViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TitleViewHolder(View itemView) {
            super(itemView);
            title = (TextView) ViewUtils.findView(itemView, androidx.loader.R.id.title);
        }
    }

    private class MentionViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView message;
        TextView avatarLabel;
        TextView time;

        MentionViewHolder(View itemView) {
            super(itemView);
            title = (TextView) ViewUtils.findView(itemView, R.id.pchat_mention_room_title);
            message = (TextView) ViewUtils.findView(itemView, R.id.pchat_mention_room_message);
            avatarLabel = (TextView) ViewUtils.findView(itemView, R.id.pchat_mention_avatar_label);
            time = (TextView) ViewUtils.findView(itemView, R.id.mention_time);
        }
    }

    /**
     * Each String in items is a section header and each FilterMatchChatMsg is a mention row.
     */
    private class MentionAdapter extends SingleSelectAdapter<RecyclerView.ViewHolder, FilterMatchChatMsg> {
        private List<Object> items = new ArrayList<>();

        MentionAdapter(List<FilterMatchChatMsg> listMentions) {
            setItems(listMentions);
        }

        /**
         * The timestamp is divided by 1000 before formatting, so 5000 reaches ChatDateFormatter as
         * 5; zero or negative values show an empty string.
         */
        private String formatTime(long date) {
            return date > 0
                    ? ChatDateFormatter.formatDateOrTime(JabberApplication.getInstance(), date / 1000)
                    : "";
        }

        /**
         * Reverses the given list in place, then rebuilds items. With unread count u > 0, the
         * first u messages go under the new header and any rest under the previous header;
         * otherwise all go under the all header. Example: 5 messages and u = 2 give [new, m0, m1,
         * previous, m2, m3, m4], and u = 5 gives no previous header. subList needs u to be at most
         * the list size.
         */
        private void setItems(List<FilterMatchChatMsg> listMentions) {
            int indexForUnread = 0;
            int size = listMentions.size();
            items = new ArrayList<>(size + 2);
            indexForUnread = PersistentChatManager.getInstance().getUnreadCount();
            Collections.reverse(listMentions);
            if (indexForUnread > 0) {
                items.add(getString(R.string.new_mention));
                items.addAll(listMentions.subList(0, indexForUnread));
                if (indexForUnread < size) {
                    items.add(getString(R.string.previous_mention));
                    items.addAll(listMentions.subList(indexForUnread, size));
                }
            } else {
                items.add(getString(R.string.all_mention));
                items.addAll(listMentions);
            }
            clearUnread();
        }

        /**
         * Header positions return null, so they carry no item.
         */
        @Override
        protected FilterMatchChatMsg getItem(int position) {
            return items.get(position) instanceof FilterMatchChatMsg ? (FilterMatchChatMsg) items.get(position) : null;
        }

        /**
         * Updates items in place instead of rebuilding them. When unread count u > 0, a leading
         * all header becomes previous and a new header is inserted before it. Each of the first u
         * reversed messages not yet present is then inserted at i + 1, just below new. Example:
         * [all, a, b] with u = 1 and reversed list [c, a, b] becomes [new, c, previous, a, b].
         * With u = 0 nothing changes and nothing is notified. Index 0 always holds the header that
         * setItems added.
         */
        void refreshList(List<FilterMatchChatMsg> listMentions) {
            final int unreadCount = PersistentChatManager.getInstance().getUnreadCount();
            Collections.reverse(listMentions);
            Logger.debug(Logger.LoggerModule.CONTACT, this, "refreshList", "unreadCount-----%d", unreadCount);
            if (unreadCount > 0) {
                // Split the single "all" header into "new" and "previous" sections
                if (getString(R.string.all_mention).equals(items.get(0))) {
                    items.set(0, getString(R.string.previous_mention));
                    items.add(0, getString(R.string.new_mention));
                }
                for (int i = 0; i < unreadCount; i++) {
                    if (!items.contains(listMentions.get(i))) {
                        items.add(i + 1, listMentions.get(i));
                    }
                }
                adapter.notifyDataSetChanged();
            }

            clearUnread();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Ids are positions, so a row's id changes whenever a row is inserted above it.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The layout resource id doubles as the view type, so onCreateViewHolder can inflate
         * viewType directly.
         */
        @Override
        public int getItemViewType(int position) {
            return items.get(position) instanceof String
                    ? R.layout.search_item_group
                    : R.layout.item_pchat_room_mention_info;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            super.onBindViewHolder(viewHolder, position);
            if (items.get(position) instanceof FilterMatchChatMsg) {
                FilterMatchChatMsg mention = (FilterMatchChatMsg) items.get(position);
                MentionViewHolder holder = (MentionViewHolder) viewHolder;

                if (mention != null) {
                    String displayName = mention.getRoomName();
                    holder.title.setText(displayName);

                    // The sender prefix is built in a SpannableStringBuilder so the spans of the
                    // message text survive.
                    SpannableStringBuilder sb = new SpannableStringBuilder(mention.getSenderName() + ": ");
                    sb.append(mention.getSpannableText());
                    holder.message.setText(sb);

                    // Initial and color both come from the room name, not the sender.
                    holder.avatarLabel.setText(AvatarColors.initialOf(displayName));
                    holder.avatarLabel.setTextColor(AvatarColors.colorFor(displayName));

                    String timeStamp = formatTime(mention.getTimestamp());
                    holder.time.setText(timeStamp);
                }
            } else if (items.get(position) instanceof String) {
                String groupName = (String) items.get(position);
                TitleViewHolder holder = (TitleViewHolder) viewHolder;
                holder.title.setText(groupName);
            }
        }

        /**
         * Only the header layout gets a TitleViewHolder; any other view type is bound as a mention
         * row.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            if (viewType == R.layout.search_item_group) {
                return new TitleViewHolder(view);
            }
            return new MentionViewHolder(view);
        }


    }

    /**
     * Building the adapter runs setItems and so also clearUnread; row taps are routed back to this
     * fragment.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_pchat_room_mention, container, false);
        recyclerView = (RecyclerView) ViewUtils.findView(v, R.id.mention_list);
        adapter = new MentionAdapter(PersistentChatManager.getInstance().getMessages());
        adapter.setSelectionListener(this);
        recyclerView.addItemDecoration(new SkipDisabledDividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        toolbar = (Toolbar) ViewUtils.findView(v, R.id.tool_bar);
        setupToolbar();
        return v;
    }

    /**
     * Unregisters from EventBus, pairing with onViewCreated, and calls clearUnread once more.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        clearUnread();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.getDefault().register(this);
    }
}
