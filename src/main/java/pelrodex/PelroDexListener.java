/*
 * Handles dragging a contact row onto group rows of a contact list. onDrag reads the dragged row's
 * holder and contact from the drag's local state and accepts only drags whose clip is labeled
 * "move_contact". It highlights eligible groups while the drag is over them, and on drop it posts
 * the group move to a handler and notifies the callback. A rejected drop notifies the callback and
 * plays a snap-back animation in which a snapshot of the row slides and fades in its own overlay
 * window. The callback decides drop positions, and shadowView refers to the overlay only while
 * that animation runs.
 */
package pelrodex;

import android.content.ClipDescription;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.buddylist.ContactItem;
import com.cisco.jabber.contact.buddylist.ContactListAdapter;
import com.cisco.jabber.contact.buddylist.ContactViewHolder;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.GroupInfo;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.Logger;

import java.lang.reflect.Field;

import app.compat.AccessibilityUtils;

public class PelroDexListener implements View.OnDragListener {

    private PelroDexCallback callback;
    private Context context;
    private ImageView shadowView;

    /**
     * Created when the listener is constructed, so posted moves run on that thread's looper after
     * the current drag event has returned.
     */
    private final Handler handler = new Handler();

    public PelroDexListener(Context context, PelroDexCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * startX and startY are the drop point in the coordinates of the list that contains the group
     * rows; the snapshot starts there and ends at the dragged row's own top.
     */
    private void startDragAnimation(ContactViewHolder holder, float startX, float startY) {
        final View itemView = holder.itemView;
        // Offsets the snapshot so the point under the finger stays on the move icon's center, the
        // same touch point the drag shadow uses; with startX 300, icon left 40 and width 20, sx is
        // 300 - 50 = 250.
        final float sx = startX - (holder.moveIcon.getLeft() + (holder.moveIcon.getWidth() / 2));
        shadowView = new ImageView(context);
        final WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // The overlay window neither takes focus nor receives touches, so the animation never
        // intercepts input. As a panel it sits over the activity's own window.
        final WindowManager.LayoutParams shadowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        shadowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        shadowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        shadowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        shadowParams.format = PixelFormat.TRANSLUCENT;
        // Moves from (sx, drop y minus half the row height) to (0, row top); with startY 500 and
        // an 80-pixel row, the snapshot starts at y 460.
        TranslateAnimation anim1 = new TranslateAnimation(sx, 0, startY - (itemView.getHeight() / 2), itemView.getTop());
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(anim1);
        animSet.addAnimation(new AlphaAnimation(1, 0));
        // Both parts share the 400 ms duration and accelerate, so the snapshot fades out as it
        // reaches the row.
        animSet.setDuration(400);
        animSet.setInterpolator(new AccelerateInterpolator());
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // This teardown pairs with the setup done before the animation starts.
                windowManager.removeView(shadowView);
                shadowView = null;
                itemView.destroyDrawingCache();
                itemView.setDrawingCacheEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The snapshot is taken and the window added before the animation starts: a view in no
        // window is never drawn, so its animation would never run. The drag-shadow background
        // applies just for the capture and is then restored.
        itemView.setDrawingCacheEnabled(true);
        itemView.setBackgroundResource(R.drawable.drag_shadow_bg);
        // The drawing cache must be enabled before this call, or getDrawingCache may return no
        // bitmap.
        BitmapDrawable cache = new BitmapDrawable(itemView.getResources(), itemView.getDrawingCache());
        shadowView.setImageDrawable(cache);
        itemView.setBackgroundResource(R.drawable.list_item_selector);
        windowManager.addView(shadowView, shadowParams);
        shadowView.startAnimation(animSet);
    }

    /**
     * Compares URIs with TextUtils.equals, so two null URIs count as a match; a null or empty
     * contact vector returns false.
     */
    private boolean containsContact(GroupInfo g, ContactItem i) {
        ContactVector contacts = g.group.getContacts();
        if ((contacts != null) && (contacts.size() != 0)) {
            for (int index = 0; index < contacts.size(); index++) {
                if (TextUtils.equals(contacts.get(index).getUri(), i.holder.uri)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A move needs a group that is not a directory group, is not the contact's current group, and
     * does not already hold that URI.
     */
    private boolean canMoveContact(GroupInfo g, ContactItem i) {
        return (!g.group.getIsDirectoryGroup() && !g.equals(i.groupInfo) && !containsContact(g, i));
    }

    private boolean isDropAllowed(View dropView, float y) {
        return callback.canDropAt(dropView, y);
    }

    /**
     * Writes a private View field through reflection: true sets its lowest bit, and false clears
     * its lowest four bits.
     */
    @Deprecated
    public static void setCanAcceptDrag(View v, boolean b) {
        try {
            Field mPrivateFlags2 = View.class.getDeclaredField("mPrivateFlags2");
            mPrivateFlags2.setAccessible(true);
            int p = mPrivateFlags2.getInt(v);
            if (b) {
                p |= 1;
                mPrivateFlags2.set(v, p);
            } else {
                p &= ~(0xf << 0x0);
                mPrivateFlags2.set(v, p);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Logger.error(Logger.LoggerModule.CONTACT, PelroDexListener.class, "setCanAcceptDrag", e.toString());
        }
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        final int action = event.getAction();
        // Each event needs the target row's tag to be a GroupItem, and the local state to be a
        // view tagged with a ContactViewHolder whose itemView tag is a ContactItem; otherwise the
        // casts throw.
        final ContactListAdapter.GroupItem groupItem = (ContactListAdapter.GroupItem) v.getTag();
        View draggedView = (View) event.getLocalState();
        final ContactViewHolder holder = (ContactViewHolder) draggedView.getTag();
        final ContactItem item = (ContactItem) holder.itemView.getTag();
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                final ClipDescription description = event.getClipDescription();
                // Returning false here makes Android stop sending this drag's later events to this
                // view, so only "move_contact" drags with a text/plain clip reach the cases below.
                return description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) &&
                        TextUtils.equals(description.getLabel(), "move_contact");
            case DragEvent.ACTION_DRAG_ENTERED:
                float eventY = event.getY();
                // A y that is zero, negative or NaN is replaced by the row's vertical midpoint in
                // parent coordinates, so canDropAt always gets a usable position.
                if (!(eventY > 0.0f)) {
                    eventY = v.getTop() + (v.getHeight() / 2);
                }
                // Highlighting and the spoken group name happen only when canDropAt returns false
                // and the contact could move into this group; the view is redrawn either way.
                if (!isDropAllowed(v, eventY)) {
                    if (canMoveContact(groupItem.getInfo(), item)) {
                        v.setHovered(true);
                        AccessibilityUtils.announce(v, groupItem.getInfo().name);
                    }
                    v.invalidate();
                }
                return true;
            // Clears any highlight left from entering, whether or not it was set.
            case DragEvent.ACTION_DRAG_EXITED:
                v.setHovered(false);
                v.invalidate();
                return true;
            case DragEvent.ACTION_DROP:
                v.setHovered(false);
                v.invalidate();
                // The drop checks canMoveContact again and also requires the contact list to be
                // writable.
                if (canMoveContact(groupItem.getInfo(), item) &&
                            !JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isContactListReadOnly()) {
                    // The move runs later through the handler, after this drop event has been
                    // handled.
                    handler.post(new Runnable() {
                        public void run() {
                            item.groupInfo.group.MoveContact(item.holder.uri, groupItem.getInfo().group);
                            Logger.info(Logger.LoggerModule.CONTACT, this, "move contact", "%s from Group: %s to Group: %s",
                                    item.holder.uri, item.groupInfo.name, groupItem.getInfo().name);
                        }
                    });
                    // The callback is told before the posted move has run, so the contact may
                    // still be in its old group when onContactDropped executes.
                    callback.onContactDropped(groupItem.getInfo());
                    return true;
                }
                else {
                    callback.onDropRejected(item);
                    // Adding the row's top to the event's y converts it into the parent's
                    // coordinates, as startDragAnimation expects.
                    startDragAnimation(holder, event.getX(), v.getTop()+event.getY());
                }
                // Returning false reports the drop as not consumed.
                return false;
            case DragEvent.ACTION_DRAG_LOCATION:
                // Location updates are accepted but ignored; highlighting changes only on enter,
                // exit and drop.
                return true;
            default:
                return false;
        }
    }

    /**
     * Lets the host decide drop positions and react to accepted and rejected drops.
     */
    public interface PelroDexCallback {
        boolean canDropAt(View dropTarget, float y);
        void onContactDropped(GroupInfo newGroup);
        void onDropRejected(ContactItem item);
    }
}
