package app.compat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;


public class ViewUtils {

    /**
     * The view is made VISIBLE at the start so the animation can be seen even if the view was
     * GONE, and GONE at the end.
     */
    private static final class HideOnEndListener implements Animation.AnimationListener {

        private final View view;

        private HideOnEndListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            view.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * The view is VISIBLE at both start and end, so a view that began hidden stays shown after the
     * animation.
     */
    private static final class ShowOnEndListener implements Animation.AnimationListener {

        private final View view;

        private ShowOnEndListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Limits the bottom sheet to its maximum width and shows it at its full height.
     * @param dialog Bottom sheet dialog
     */

    public static void adjustBottomSheetWidth(BottomSheetDialog dialog) {
        // Sizes are read in onShow because the sheet has only been laid out by then. This replaces
        // any show listener set earlier on the dialog.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
                View parentView = dialog.findViewById(R.id.design_bottom_sheet);
                if (parentView != null) {
                    Resources resources = parentView.getResources();
                    int maxWidth = resources.getDimensionPixelSize(com.cisco.im.intune.R.dimen.bottom_sheet_max_width);
                    if (parentView.getWidth() > maxWidth) {
                        parentView.getLayoutParams().width = maxWidth;
                        parentView.requestLayout();
                    }
                    BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(parentView);
                    // Peek height is set to the sheet's current height so it opens fully expanded
                    // instead of collapsed.
                    behavior.setPeekHeight(parentView.getHeight());
                }
            }
        });
    }


    /**
     * Return whether a span is clicked last time, and clears the mark.
     */

    public static boolean consumeSpanClickedTag(View view) {
        // Reading and clearing happen together, so one mark answers true only once.
        // markSpanClicked stores the host view itself as the non-null tag.
        Object tag = view.getTag(com.cisco.im.intune.R.id.tag_text_view_span_clicked);
        view.setTag(com.cisco.im.intune.R.id.tag_text_view_span_clicked, null);
        return tag != null;
    }

    /**
     * Mimics {@link android.widget.ScrollView#computeScrollDeltaToGetChildRectOnScreen(Rect)}
     */

    public static int computeOffsetToShowRect(ViewGroup viewGroup, Rect rect) {
        if (viewGroup.getChildCount() == 0) {
            return 0;
        }

        int height = viewGroup.getHeight();
        int screenTop = viewGroup.getScrollY();
        int scrollDelta = 0;
        int screenBottom = screenTop + height;
        int fadingEdge = viewGroup.getVerticalFadingEdgeLength();

        // Fading-edge space is reserved only where the rect does not touch the content's top or
        // bottom edge.
        if (rect.top > 0) {
            screenTop += fadingEdge;
        }

        if (rect.bottom < viewGroup.getChildAt(0).getHeight()) {
            screenBottom -= fadingEdge;
        }

        // Example: height 100, scrollY 0, no fading edge, rect 150..180, child bottom 500. The
        // delta is min(180-100, 500-100) = 80.
        if (rect.bottom > screenBottom && rect.top > screenTop) {
            int bottomDeltaToScroll = rect.height() > height ? rect.top - screenTop : rect.bottom - screenBottom;
            int contentDeltaToScroll = viewGroup.getChildAt(0).getBottom() - screenBottom;
            scrollDelta += Math.min(bottomDeltaToScroll, contentDeltaToScroll);
        } else if (rect.top < screenTop && rect.bottom < screenBottom) {
            // Scrolling up gives a negative delta. It is capped at -scrollY, so the result never
            // scrolls above the top.
            int topDeltaToScroll = rect.height() > height ? 0 - (screenBottom - rect.bottom) : 0 - (screenTop - rect.top);
            int contentDeltaToScroll = -viewGroup.getScrollY();
            scrollDelta += Math.max(topDeltaToScroll, contentDeltaToScroll);
        }

        return scrollDelta;
    }

    /**
     * Create a bitmap from a view's drawing cache.
     *
     * @param view A View
     * @return A Bitmap, or null if the view has no drawing cache
     */

    public static Bitmap createBitmapFromView(View view) {
        // Pre-size
        int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // UNSPECIFIED specs let the view take its wanted size whatever its parent. Layout at 0,0
        // gives it the bounds the drawing cache needs.
        view.measure(unspecifiedSpec, unspecifiedSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = view.getDrawingCache();
        if (bitmap != null) {
            // The cache is copied because destroyDrawingCache below releases it. The copy is a
            // mutable ARGB_8888 bitmap.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        view.destroyDrawingCache();

        return bitmap;
    }

    /**
     * Create an AnimationListener, which sets the target view to GONE when the animation ends.
     * @param view The view which will be hidden.
     * @return The created AnimationListener.
     */

    public static Animation.AnimationListener createHideOnEndListener(View view) {
        return new HideOnEndListener(view);
    }

    /**
     * Create an AnimationListener, which sets the target view to VISIBLE when the animation starts and ends.
     * @param view The view which will be shown.
     * @return The created AnimationListener.
     */


    public static Animation.AnimationListener createShowOnEndListener(View view) {
        return new ShowOnEndListener(view);
    }

    /**
     * Lookup a view by id.
     *
     * @param view The parent view
     * @param id   The id to lookup
     * @return The view, or null if it does not exist in the hierarchy
     */

    public static @Nullable <T extends View> T findViewByIdGeneric(View view, @IdRes int id) {
        //noinspection unchecked
        return (T) view.findViewById(id);
    }

    public static int getActionBarHeight(Activity activity) {
        // The size comes from the activity theme, with 0 if the attribute is missing. The array is
        // recycled after the single read.
        int[] attrs = new int[]{androidx.appcompat.R.attr.actionBarSize};
        TypedArray styledAttrs = activity.obtainStyledAttributes(attrs);
        int actionBarHeight = styledAttrs.getDimensionPixelSize(0, 0);
        styledAttrs.recycle();
        return actionBarHeight;
    }


    /**
     * Retrieves the height of the action bar defined for the theme of the given view.
     */
    public static int getActionBarHeightOf(View view) {
        return getActionBarHeight(ActivityFinder.findActivity(view));
    }

    /**
     * Computes offset between a child view bound rect and itself, which it should be scrolled to.
     *
     * @param view  The {@link ViewGroup} that contains the given descendant.
     * @param child The {@link View} that should come into visible bounds.
     * @return an offset in px, or 0 if the child is not a descendant of the view
     */

    public static int computeScrollOffsetToView(ViewGroup view, View child) {
        if (view == null || child == null) {
            return 0;
        }

        ViewParent parent = child.getParent();

        // The walk stops at the view or at the first non-View parent. Stopping at a non-View
        // parent means the child is not in the view's subtree.
        while (parent instanceof View && parent != view) {
            parent = parent.getParent();
        }

        if (parent != view) {
            return 0;
        }

        // child bounds relative to the coordinates of the child's parent.
        Rect childRect = new Rect();

        child.getDrawingRect(childRect);
        // The rect is converted into the group's coordinates so it can be compared with the
        // group's scroll position.
        view.offsetDescendantRectToMyCoords(child, childRect);

        return computeOffsetToShowRect(view, childRect);
    }

    public static int getStatusBarHeight(Context context) {
        // Take value from the resources as fallback
        int notifyHeight = context.getResources().getDimensionPixelSize(com.cisco.im.intune.R.dimen.status_bar_common_height);

        @SuppressLint({"DiscouragedApi", "InternalInsetResource"})
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

        // getIdentifier returns 0 when the platform has no such dimension, and then the app's own
        // value is used.
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }

        return notifyHeight;
    }

    public static View inflateLayout(@LayoutRes int resource, @NonNull ViewGroup parent, boolean attachToRoot) {
        return LayoutInflater.from(parent.getContext()).inflate(resource, parent, attachToRoot);
    }

    private static final int MIN_CLICK_DELAY_TIME = 300;
    /**
     * This is shared by every caller, so two taps on different views within the interval also
     * count as fast.
     */
    private static long lastClickTime = 0;

    /**
     * Determines if it is a short continuous click action, 300ms is the default
     *
     * @return true if the previous click was less than 300ms ago.
     */

    public static boolean isDoubleClick() {
        return isFastClick(MIN_CLICK_DELAY_TIME);
    }

    /**
     * Determine if the action is a fast continuous action
     *
     * @param clickDelayTime  continuous time interval standard
     * @return true if the previous action was less than clickDelayTime ms ago.
     */

    public static boolean isFastClick(int clickDelayTime) {
        long time = SystemClock.elapsedRealtime();
        long diff = time - lastClickTime;
        // The timestamp is updated even when the result is true, so steady taps under the interval
        // keep returning true. Example: taps at 1000 and 1200 give a diff of 200, which is under
        // 300, so true.
        lastClickTime = time;
        return diff < clickDelayTime;
    }

    // Checks the size bits of the screen layout for extra-large.
    public static boolean isXLargeScreen(Context context) {
        return context != null && (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isRtl(View view) {
        return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }


    /**
     * An empty list reports true. A maxScroll of 0 means the content fits, so the result is false.
     */
    private static boolean canScrollVertically(RecyclerView recyclerView, int direction) {
        if (recyclerView.getChildCount() == 0) {
            return true;
        }
        View lastChild = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
        int lastChildHeight = lastChild.getHeight();
        int currentScroll = recyclerView.computeVerticalScrollOffset();
        int maxScroll = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        if (maxScroll == 0) return false;
        // Downward example: range 1000, extent 400 and last child height 100 give true only when
        // the offset is past 550.
        return direction < 0 ? currentScroll < 0 : currentScroll > maxScroll - lastChildHeight / 2;
    }

    public static boolean canScrollDown(RecyclerView recyclerView) {
        return canScrollVertically(recyclerView, 1);
    }

    /**
     * Computes the thumbnail's rect for the given content size.
     */

    public static Rect calculateThumbnailRect(View view, ViewGroup group, int width, int height) {
        return calculateThumbnailRectInGroup(view, group, width, height, false);
    }

    /**
     * Computes the thumbnail's rect for the given content size, leaving an extra 20dp of width when isGroup is set.
     */

    public static Rect calculateThumbnailRectInGroup(View view, ViewGroup group, int width, int height, boolean isGroup) {
        Context context = view.getContext();
        // The border is on both sides, so its width is doubled. It is removed from every limit
        // here and added back after fitting.
        int doubleDp = context.getResources().getDimensionPixelSize(com.cisco.im.intune.R.dimen.file_thumbnail_border_width) * 2;
        int maxWidth = context.getResources().getDimensionPixelSize(com.cisco.im.intune.R.dimen.thumbnail_width_max) - doubleDp;
        int maxHeight = context.getResources().getDimensionPixelSize(com.cisco.im.intune.R.dimen.thumbnail_height_max) - doubleDp;
        int maxContentWidth = group.getWidth()
                - context.getResources().getDimensionPixelSize(com.cisco.im.intune.R.dimen.p2p_bubble_margin_end)
                - context.getResources().getDimensionPixelSize(com.cisco.im.intune.R.dimen.group_bubble_margin_end) - doubleDp;
        // A group preview leaves 20dp less width than the content area.
        int maxPreviewWidth = isGroup ? maxContentWidth - DensityUtils.dpToPx(context, 20.0F) : maxContentWidth;
        float widthDensity = context.getResources().getDisplayMetrics().density;
        float heightDensity = context.getResources().getDisplayMetrics().density;
        // Example: density 2 and width 200 give 400 px, which is then capped by maxWidth and
        // maxPreviewWidth.
        int contentWidth = Math.min(Math.min(Math.round(width * widthDensity), maxWidth), maxPreviewWidth);
        int contentHeight = Math.min(Math.min(Math.round(height * heightDensity), maxHeight), maxContentWidth);
        float bitmapRatio = (float) width / (float) height;

        int previewWidth = 0;
        int previewHeight = 0;
        // An image relatively wider than the box fixes the width and derives the height, and the
        // reverse for a taller image. Example: box 400x300 and image 800x400 (ratio 2 > 1.33) give
        // 400x200.
        if (bitmapRatio > (float) contentWidth / (float) contentHeight) {
            previewWidth = contentWidth;
            previewHeight = (int) ((float) contentWidth / bitmapRatio);
        } else {
            previewHeight = contentHeight;
            previewWidth = (int) ((float) contentHeight * bitmapRatio);
        }

        previewWidth += doubleDp;
        previewHeight += doubleDp;

        // A side that is zero or rounds to zero leaves only the border, so the default thumbnail
        // size is used instead.
        if (previewWidth <= doubleDp || previewHeight <= doubleDp) {
            previewWidth = (int) context.getResources().getDimension(com.cisco.im.intune.R.dimen.default_chat_image_thumbnail_width);
            previewHeight = (int) context.getResources().getDimension(com.cisco.im.intune.R.dimen.default_chat_image_thumbnail_height);
        }
        return new Rect(0, 0, previewWidth, previewHeight);
    }

    /**
     * Scrolls to a specific position in the adapter.
     */

    public static void scrollToAdapterPosition(@NonNull RecyclerView recyclerView, int position, boolean smooth) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // With no adapter or a position outside [0, itemCount), nothing happens.
        if (adapter != null && position >= 0 && position < adapter.getItemCount()) {
            if (smooth) {
                // Smooth scrolling needs a LinearLayoutManager or a subclass of it; other managers
                // fail this cast.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null) {
                    return;
                }
                int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                int triggerOffset = 15;
                int quickPosition = -1;
                // A target more than 15 items from the first visible item is jumped to within 15
                // first. Example: first visible 0 and target 100 jump to 85, then smooth-scroll
                // the rest.
                if (position - firstVisiblePosition > triggerOffset) {
                    quickPosition = Math.max(0, position - triggerOffset);
                } else if (position - firstVisiblePosition < -triggerOffset) {
                    quickPosition = Math.min(layoutManager.getItemCount() - 1, position + triggerOffset);
                }
                if (quickPosition != -1) {
                    recyclerView.scrollToPosition(quickPosition);
                }
                recyclerView.smoothScrollToPosition(position);
            } else {
                recyclerView.scrollToPosition(position);
            }
        }
    }

    /**
     * Marks a span that it is clicked to the host view.
     */

    public static void markSpanClicked(View hostView) {
        hostView.setTag(com.cisco.im.intune.R.id.tag_text_view_span_clicked, hostView);
    }


    /**
     * Set View's Visibility by Boolean.
     *
     * @param view    The View want to be setted.
     * @param visible True will be set to VISIBLE, otherwise be set to GONE.
     */


    public static void setVisibleOrGone(@NonNull View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns whether the view is non-null and VISIBLE.
     *
     * @param view    The View to check.
     */

    public static boolean isVisible(@Nullable View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Finds a view by given id under the host view.
     * If the view can not be found, a {@link IllegalArgumentException} is thrown.
     *
     * @throws IllegalArgumentException if the target view with id can not be found
     */

    @NonNull
    public static <T extends View> T requireViewByIdOrThrow(View v, @IdRes int id) {
        return ViewCompat.requireViewById(v, id);
    }

    @NonNull
    public static <T extends View> T requireViewById(View v, @IdRes int id) {
        return requireViewByIdOrThrow(v, id);
    }

    public static @Nullable <T extends View> T findView(View view, @IdRes int id) {
        return findViewByIdGeneric(view, id);
    }

    /**
     * The width of one action item in the app bar: the minimum width of an action button.
     */
    public static int getActionItemWidth(Activity activity) {
        return activity.getResources().getDimensionPixelSize(
                androidx.appcompat.R.dimen.abc_action_button_min_width_material);
    }


}
