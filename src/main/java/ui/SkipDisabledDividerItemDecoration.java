/*
 * Draws a divider drawable below each child of a vertical RecyclerView or after each child of a
 * horizontal one. getItemOffsets reserves the drawable's intrinsic height or width after every
 * item. onDraw paints into that space and follows each child's margin and translation. In vertical
 * lists the space is still reserved next to disabled items that get no divider, so spacing stays
 * even.
 */
package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;

/**
 * Sub class to support specific cases on RecyclerView.
 * In vertical orientation, no divider is drawn below a disabled element
 * or above a disabled element.
 */
public class SkipDisabledDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Loaded once in the constructor. Its intrinsic size sets both the reserved space and the
     * drawn thickness.
     */
    private final Drawable divider;
    private final int orientation;

    /**
     * The orientation must be HORIZONTAL or VERTICAL from LinearLayoutManager; anything else
     * throws IllegalArgumentException, after the drawable has already been loaded.
     */
    public SkipDisabledDividerItemDecoration(Context context, int orientation) {
        this.divider = context.getResources().getDrawable(R.drawable.list_divider);
        this.orientation = orientation;

        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Only the bottom edge is offset, for every item including the last. A 2 px divider
            // adds 2 px below each row.
            rect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            // Only the right edge is offset, so the last item also gets trailing space.
            rect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(canvas, parent);
        } else {
            drawHorizontal(canvas, parent);
        }
    }

    private void drawVertical(Canvas canvas, RecyclerView parent) {
        // Dividers span the list's padded width, not the child's own width.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();

        // Suppose the last visible rows are A, disabled B, then C. A is skipped because of its
        // disabled neighbour, B is skipped for itself, and only C gets a divider.
        for (int i = 0; i < childCount; ++i) {
            final View child = parent.getChildAt(i);
            View nextChild = null;

            // The last visible child has no next child, so only its own enabled state decides.
            if (i < childCount - 1) {
                nextChild = parent.getChildAt(i+1);
            }

            // Skips the divider below a disabled child and the one above a disabled next child, so
            // a disabled item never gets a divider on either side.
            if (!child.isEnabled() || (null != nextChild && !nextChild.isEnabled()))
                continue;

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Follows translationY so the divider moves with animated items. For example, bottom
            // 100, margin 4 and translationY 2.6 give top 100 + 4 + 3 = 107.
            final int top = child.getBottom() + params.bottomMargin + Math.round(ViewCompat.getTranslationY(child));
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        // Dividers span the list's padded height, not the child's own height.
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();

        // Horizontal lists draw a divider after every child, whether it is disabled or not.
        for (int i = 0; i < childCount; ++i) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The same rule as the vertical case on the x axis. Right edge 300, margin 0 and
            // translationX -1.4 give left 300 + 0 - 1 = 299.
            final int left = child.getRight() + params.rightMargin + Math.round(ViewCompat.getTranslationX(child));
            final int right  = left + divider.getIntrinsicWidth();

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }
}
