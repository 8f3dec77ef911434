/*
 * Puts an InviteeAdapter into the root view's RecyclerView as a horizontal row and hides the root
 * while the adapter has no items. The constructor registers the adapter for participant and
 * contact photo events, and unbind removes both registrations. bind gives the adapter a
 * conversation and can be called again to switch conversations. A data observer on the adapter
 * sets visibility after full refreshes, inserts and removals.
 */
package app.startchat;

import android.view.View;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.service.im.InstantMessageManager;
import com.cisco.jabber.utils.ChatUtils;

/**
 * View with the ability to display a list of invitees for a conversation
 */

public class InviteeListView {
    private final RecyclerView recyclerView;
    private final InviteeAdapter adapter = new InviteeAdapter();
    /**
     * Fetched once, so unbind removes the listener from the same manager it was added to.
     */
    private InstantMessageManager imService = JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager();
    private IMConversation conversationItem;
    private final View view;

    public InviteeListView(View root) {
        this.view = root;
        recyclerView = root.findViewById(R.id.recycler_view);
        LinearLayoutManager llm = new LinearLayoutManager(root.getContext(), LinearLayoutManager.HORIZONTAL, false);
        // With a horizontal layout this anchors the items at the end edge of the row.
        llm.setStackFromEnd(true);
        recyclerView.setLayoutManager(llm);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // The instanceof check also excludes null; this turns on change animations for
        // notifyItemChanged.
        if (itemAnimator != null && itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator)itemAnimator).setSupportsChangeAnimations(true);
        }
        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.HORIZONTAL);
        itemDecoration.setDrawable(ResourcesCompat.getDrawable(recyclerView.getResources(), R.drawable.start_chat_to_item_divider, recyclerView.getContext().getTheme()));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);
        imService.addParticipantListener(adapter);
        JcfServiceManager.getInstance().getContactManager().getContactPhotoManager().addPhotoListener(adapter);

        // Depends on bind having stored a non-null conversation.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatUtils.startChatByUri(recyclerView.getContext(), conversationItem.getUri());
            }
        });

        // Item-changed notifications are not observed, since they never change the item count.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateVisibility();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateVisibility();

            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateVisibility();

            }

        });
    }

    /**
     * GONE rather than INVISIBLE, so an empty row takes no space.
     */
    private void updateVisibility() {
        if (adapter.getItemCount() == 0) {
            if (view.getVisibility() != View.GONE) {
                view.setVisibility(View.GONE);
            }
        } else {
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    public void unbind() {
        JcfServiceManager.getInstance().getContactManager().getContactPhotoManager().removePhotoListener(adapter);
        imService.removeParticipantListener(adapter);
    }

    /**
     * A null conversation empties the adapter, which hides the root through the observer.
     */
    public void bind(IMConversation imConv) {
        this.conversationItem = imConv;
        if (imConv != null) {
            adapter.fillFromConversation(imConv.getConversationInstance());
        } else {
            adapter.fillFromConversation(null);
        }
    }
}
