/*
 * Base RecyclerView holder for chat message rows: it inflates the row layout into the parent
 * without attaching it, makes itself the click listener of the whole row, and keeps the last bound
 * message. Subclasses look up their child views in their constructors and override bind to fill
 * them after calling super.bind. super.bind stores the message and sets an optional accessory
 * view's visibility from the presence setting. A row tap while connected posts a MessageClickEvent
 * on the default EventBus, and subclasses that route their own buttons here pass unknown ids back
 * to super.onClick.
 */
package com.cisco.jabber.im.chat.messagelist;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.compat.ViewUtils;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.data.IChatMsg;
import com.cisco.jabber.utils.ChatUtils;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseMessageViewHolder<M extends IChatMsg> extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {


    /**
     * Set by bind and null until the first bind, so toString and any subclass click handler that
     * reads it need bind to have run.
     */
    protected M message;

    /**
     * Selection state is kept only here; changing it does not touch any view.
     */
    private boolean selected = false;

    public BaseMessageViewHolder(ViewGroup parent, int resId) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent only
        // supplies layout parameters.
        super(ViewUtils.inflateLayout(resId, parent, false));
        itemView.setOnClickListener(this);
    }

    @NonNull
    public final <T extends View> T findViewById(@IdRes int id) {
        // Throws when the id is missing, for views the subclass layout must contain.
        return ViewUtils.requireViewByIdOrThrow(itemView, id);
    }

    @Nullable
    public final <T extends View> T findOptionalViewById(@IdRes int id) {
        // Returns null instead of throwing when the layout lacks the id.
        return itemView.findViewById(id);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Status is visible when Chat Settings Status Switch is enabled
     *
     * @return whether the accessory view should be shown
     */
    protected boolean isStatusVisible() {
        return JcfServiceManager.getInstance().getConfigManager().getImDelegate().isPresenceEnabled();
    }

    /**
     * No accessory by default; a subclass that returns a view has its visibility managed by bind
     * and updateAccessoryVisibility.
     */
    protected View getAccessoryView() {
        return null;
    }

    @CallSuper
    public void bind(M message) {
        this.message = message;
        // INVISIBLE rather than GONE keeps the view's space, so toggling presence does not reflow
        // the row.
        if (getAccessoryView() != null)
            getAccessoryView().setVisibility(isStatusVisible() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Reapplies the same visibility rule to an already bound row without rebinding its message.
     */
    final void updateAccessoryVisibility() {
        if (getAccessoryView() != null)
            getAccessoryView().setVisibility(isStatusVisible() ? View.VISIBLE : View.INVISIBLE);
    }

    @CallSuper
    @Override
    public void onClick(View v) {
        // While disconnected a row tap posts nothing.
        if (ChatUtils.isConnected()) {
            EventBus.getDefault().post(new MessageClickEvent());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns false so the long press is not consumed; this class does not register itself as
        // the long-click listener.
        return false;
    }

    @Override
    public String toString() {
        // Dereferences message, so calling this before bind throws.
        return "message id " + message.getId() + ", text is " + message.getDisplayText(JabberApplication.getApplication()) + ", holder is " + super.toString();
    }

}
