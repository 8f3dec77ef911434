/*
 * Lists every ChatFilterItem constant as one row, in declaration order, so a row position is the
 * constant's ordinal. Binding a row fetches its count from ConversationListManager by the
 * constant's unread-count type; FLAGS uses the flagged-message count instead. The view holder
 * draws the label, the highlight for the selected filter, an accessibility label and a badge. A
 * row click hands the row's constant to the callback passed to the constructor. The selection is
 * kept in selectedItem.
 */
package com.cisco.jabber.im.teams;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.im.teams.mode.ConversationListManager;
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationUnreadCountType;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.ResourceUtils;

import app.compat.ViewUtils;

import app.ui.RecyclerItemCallback;

public class TeamsChatFilterAdapter extends RecyclerView.Adapter<TeamsChatFilterAdapter.ChatFilterViewHolder>
{
    @Override public int getItemCount()
    {
        // One row per enum constant, so adding a constant adds a row without other changes here.
        return ChatFilterItem.values().length;
    }

    @Override public void onBindViewHolder( ChatFilterViewHolder holder, int position )
    {
        // Row order follows the enum order, so reordering the constants reorders the list.
        ChatFilterItem item = ChatFilterItem.values()[ position ];

        int unreadNum = ConversationListManager.getInstance().getUnreadCount( item.conversationUnreadCountType );
        // FLAGS has a null count type, so its value is replaced by the flagged-message count; bind
        // shows this number in the label, not in the badge.
        if ( item == ChatFilterItem.FLAGS )
        {
            unreadNum = ConversationListManager.getInstance().getFlaggedMessageCount();
        }
        holder.bind( item, selectedItem, unreadNum );
    }

    @Override public ChatFilterViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
        return new ChatFilterViewHolder(
                LayoutInflater.from( parent.getContext() ).inflate( R.layout.teams_chat_filter_list_item,
                        parent,
                        false ),
                listener );
    }

    /**
     * Handed to each view holder when it is created, so every row reports clicks to the same
     * callback.
     */
    private RecyclerItemCallback<ChatFilterItem> listener;
    /**
     * Null means no choice has been made yet; bind then highlights ALL.
     */
    private ChatFilterItem selectedItem;

    TeamsChatFilterAdapter( RecyclerItemCallback<ChatFilterItem> listener )
    {
        this.listener = listener;
    }

    /**
     * Only stores the value; rows already on screen keep their old highlight until they are bound
     * again.
     */
    void setSelectedItem( ChatFilterItem item )
    {
        this.selectedItem = item;
    }

    /**
     * Each constant carries its label, the unread-count type for its badge, and the empty-state
     * title, image and hint; the four constants without a hint resource pass 0.
     */
    public enum ChatFilterItem
    {
        ALL( R.string.teams_chat_filter_all,
                ConversationUnreadCountType.UnreadAll,
                R.string.no_chat_rooms,
                R.drawable.ic_empty_chats,
                R.string.no_chat_rooms_hint ),
        NOTIFICATION( R.string.settings_notifications,
                ConversationUnreadCountType.NotificationUnreadAll,
                R.string.teams_no_notification,
                R.drawable.ic_empty_notifications,
                0 ),
        DIRECT_MESSAGES( R.string.teams_chat_filter_direct_messages,
                ConversationUnreadCountType.UnreadOneOnOne,
                R.string.no_chat_rooms,
                R.drawable.ic_empty_chats,
                R.string.no_chat_rooms_hint ),
        SPACES( R.string.teams_chat_filter_spaces,
                ConversationUnreadCountType.UnreadSpace,
                R.string.teams_no_space,
                R.drawable.ic_empty_spaces,
                0 ),
        /**
         * Shares UnreadAll with ALL, but only this row shows the badge, because bind hides it for
         * ALL.
         */
        UNREAD( R.string.teams_chat_filter_unread,
                ConversationUnreadCountType.UnreadAll,
                R.string.teams_no_unread,
                R.drawable.ic_empty_unread,
                0 ),
        FAVORITES( R.string.teams_chat_filter_favorites,
                ConversationUnreadCountType.UnreadFavorites,
                R.string.favorite_list_empty_title,
                R.drawable.ic_empty_favorites,
                R.string.teams_empty_favorite_hint ),
        AT_MENTIONS( R.string.teams_chat_filter_at_mentions,
                ConversationUnreadCountType.UnreadMentions,
                R.string.no_mention_user,
                R.drawable.ic_empty_mentions,
                0 ),
        /**
         * The count type is null here because onBindViewHolder takes the flagged-message count for
         * this row.
         */
        FLAGS( R.string.flags, null, R.string.teams_no_flag, R.drawable.ic_empty_flags, R.string.teams_no_flags_hint );

        ChatFilterItem(
                @StringRes int stringResId,
                ConversationUnreadCountType conversationUnreadCountType,
                @StringRes int emptyStringId,
                @DrawableRes int emptyDrawableId,
                @StringRes int emptyHintStringId )
        {
            this.stringResId = stringResId;
            this.conversationUnreadCountType = conversationUnreadCountType;
            this.emptyStringId = emptyStringId;
            this.emptyDrawableId = emptyDrawableId;
            this.emptyHintStringId = emptyHintStringId;
        }

        int stringResId;
        ConversationUnreadCountType conversationUnreadCountType;
        int emptyStringId;
        int emptyDrawableId;
        int emptyHintStringId;
    }

    /**
     * An inner class, so each holder can reach the adapter's state; it keeps currentItem so a
     * click reports the constant last bound to this row.
     */
    class ChatFilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private ChatFilterItem currentItem;
        private final TextView primaryText;
        private final TextView badgeText;
        private final RecyclerItemCallback<ChatFilterItem> filterCallback;

        ChatFilterViewHolder( View view, RecyclerItemCallback<ChatFilterItem> filterCallback )
        {
            super( view );
            // The whole row is the click target, not just the text.
            itemView.setOnClickListener( this );
            primaryText = (TextView) ViewUtils.requireViewByIdOrThrow( view, R.id.primary_text );
            badgeText = (TextView) ViewUtils.requireViewByIdOrThrow( view, R.id.bookmark_filter_badge );
            this.filterCallback = filterCallback;
        }

        public void bind( ChatFilterItem item, ChatFilterItem selected, int badge )
        {
            currentItem = item;
            // With 3 flagged messages the label reads "<Flags label> (3)"; with 0 it is the plain
            // label.
            if ( item == ChatFilterItem.FLAGS && badge > 0 )
            {
                String filterText = JabberApplication.getApplication().getString( currentItem.stringResId );
                filterText = filterText + " (" + badge + ")";
                primaryText.setText( filterText );
            }
            else
            {
                primaryText.setText( item.stringResId );
            }
            // All is treated as selected when nothing is selected
            if ( ( selected == null && currentItem == ChatFilterItem.ALL ) || selected != null && selected == currentItem )
            {
                primaryText.setTextColor( ResourceUtils.getColor( R.color.text_color_c8 ) );
            }
            else
            {
                primaryText.setTextColor( ResourceUtils.getColor( R.color.list_item_primary_text_color ) );
            }
            // The empty prefix gives the unselected description a leading space, for example "
            // Spaces", while the selected one becomes "<selected> Spaces".
            String selectedString = "";
            if ( selected != null && selected == currentItem )
            {
                selectedString = JabberApplication.getApplication().getString( R.string.selected );
            }
            // This reads the text set just above, so the FLAGS count is included in the spoken
            // label.
            primaryText.setContentDescription( selectedString + " " + primaryText.getText() );

            // The badge is not shown for the All and Flags filters
            if ( badge > 0 && currentItem != ChatFilterItem.ALL && currentItem != ChatFilterItem.FLAGS )
            {
                badgeText.setVisibility( View.VISIBLE );
                // The count goes through JabberUtils.formatBadgeCount rather than being shown raw.
                badgeText.setText( JabberUtils.formatBadgeCount( badge ) );
            }
            else
            {
                badgeText.setVisibility( View.GONE );
            }
        }

        @Override public void onClick( View v )
        {
            // itemView's parent is cast to RecyclerView, so this holder must only be used in a
            // RecyclerView.
            filterCallback.onItemAction( (RecyclerView) itemView.getParent(), this, currentItem );
        }
    }
}
