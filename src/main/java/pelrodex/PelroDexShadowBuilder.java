/*
 * Draws the drag shadow for a contact row and puts the touch point on the row's move icon.
 * onDrawShadow briefly gives the row the drag-shadow background and draws its cached bitmap, or
 * the row itself without its checkbox. It then restores the normal background and disables the
 * cache.
 */
package pelrodex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.buddylist.ContactViewHolder;

public class PelroDexShadowBuilder extends View.DragShadowBuilder {
    private ContactViewHolder holder;

    public PelroDexShadowBuilder(ContactViewHolder holder) {
        super(holder.itemView);
        this.holder = holder;
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        final View view = getView();
        if (view != null) {
            view.setDrawingCacheEnabled(true);
            view.setBackgroundResource(R.drawable.drag_shadow_bg);
            final Bitmap bmp = view.getDrawingCache();
            if (bmp != null) {
                // The source and destination rectangles are the same, so the bitmap is copied
                // unscaled from the checkbox's right edge onward, and the area to its left stays
                // empty.
                Rect destBounds = new Rect(holder.checkBox.getRight(), 0,
                        bmp.getWidth(), bmp.getHeight());
                canvas.drawBitmap(bmp, destBounds, destBounds, null);
            }
            else {
                holder.checkBox.setVisibility(View.GONE);
                view.draw(canvas);
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            view.destroyDrawingCache();
            view.setBackgroundResource(R.drawable.list_item_selector);
            view.setDrawingCacheEnabled(false);
        }
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        final View view = getView();
        if (view != null) {
            outShadowSize.set(view.getWidth(), view.getHeight());
            // The touch point is the move icon's horizontal center at the row's vertical middle,
            // matching the offset PelroDexListener uses for its snap-back animation.
            outShadowTouchPoint.set(holder.moveIcon.getLeft() + (holder.moveIcon.getWidth() / 2),
                    view.getHeight() / 2);
        }
    }
}
