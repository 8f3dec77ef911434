/*
 * Shows one dot per ViewPager page in a horizontal row and draws a filled circle over the dots
 * that follows the pager. setViewPager registers this view as the page-change listener and builds
 * the dots from the adapter's count. Scroll callbacks store the page and fraction for
 * dispatchDraw, and page selection moves the disabled state that marks the chosen dot. Clicking a
 * dot moves the pager to that dot's index. The dots array only exists after setDotCount, which
 * builds the child views and then binds them in that order.
 */
package com.cisco.jabber.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import java.util.Locale;

import com.cisco.im.intune.R;

import app.compat.DensityUtils;

public class ViewPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener,
        View.OnClickListener {
    private ViewPager viewPager;

    /**
     * Fraction from 0 to 1 of the scroll from currentPage toward the next page, as reported by
     * onPageScrolled.
     */
    private float pageOffset = 0f;
    private int currentPage = 0;
    private Paint dotPaint = new Paint();

    /**
     * Mirrors the child views after bindDots, so array index, child index and page index all
     * match.
     */
    private ImageView dots[];
    /**
     * Index of the one dot currently disabled, which is how the selected dot is marked.
     */
    private int selectedIndex;
    private int unselectedIconRes;

    /**
     * Gets the 1-based dot position and the total, so the second of five dots reads "Page 2 of 5".
     */
    private String contentDescriptionFormat = "Page %1$d of %2$d";

    public ViewPageIndicator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void addDots(int dotsCount) {
        // Clears earlier dots so that repeated calls replace the row instead of appending to it.
        removeAllViews();
        for (int i = 0; i < dotsCount; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setImageResource(unselectedIconRes);
            dot.setScaleType(ImageView.ScaleType.CENTER);
            dot.setContentDescription(String.format(Locale.US, contentDescriptionFormat, i + 1, dotsCount));
            dot.setOnClickListener(this);
            // The same dimension is used for width and height, so each dot is a square cell.
            addView(dot, getResources().getDimensionPixelSize(R.dimen.remote_screen_share_dot_height),
                    getResources().getDimensionPixelSize(R.dimen.remote_screen_share_dot_height));
        }
    }

    /**
     * Finds the clicked view among the children by identity and returns -1 for a view that is not
     * a dot.
     */
    private int indexOfDot(View dot) {
        for (int i = 0; i < getChildCount(); i++) {
            if (dot == getChildAt(i)) {
                return i;
            }
        }
        return -1;
    }

    private void init(AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        dotPaint.setAntiAlias(true);
        setUpAttributes(attrs);
        // In the layout editor there is no pager, so three dots are shown as a preview.
        if (isInEditMode()) {
            // Set dot count to 3
            setDotCount(3);
        }
    }

    /**
     * binds the dots with their views.
     */
    private void bindDots() {
        // A row with no children leaves an empty array and no selected dot.
        dots = new ImageView[getChildCount()];
        if (dots.length == 0) {
            return;
        }

        for (int position = 0; position < dots.length; position++) {
            dots[position] = (ImageView) getChildAt(position);
            dots[position].setEnabled(true);
        }
        selectedIndex = 0;
        // The first dot starts out selected until onPageSelected reports another page.
        dots[0].setEnabled(false);
    }

    private void setUpAttributes(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        final TypedArray typedArray = getContext().getTheme()
                .obtainStyledAttributes(attrs, R.styleable.ViewPageIndicator, 0, 0);
        unselectedIconRes = typedArray
                .getResourceId(R.styleable.ViewPageIndicator_unselectedIcon,
                        R.drawable.unselected_dot);
        final int selectedIconColor = typedArray
                .getColor(R.styleable.ViewPageIndicator_selectedColor,
                        Color.WHITE);
        dotPaint.setColor(selectedIconColor);
        typedArray.recycle();
    }

    public void setDotCount(final int dotCount) {
        addDots(dotCount);
        bindDots();
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // The children are drawn first so that the circle is painted on top of the dots.
        super.dispatchDraw(canvas);
        int dotWidth = getResources().getDimensionPixelSize(R.dimen.remote_screen_share_dot_height) / 2;
        // dotWidth is half a cell, so with 24 px cells it is 12: page 2 at offset 0.5 gives x =
        // 12·5 + 0.5·24 = 72, halfway between the centres of dots 2 (60) and 3 (84).
        canvas.drawCircle(dotWidth * (2 * currentPage + 1) + pageOffset * dotWidth * 2, dotWidth,
                DensityUtils.dpToPx(getContext(), 4.0f), dotPaint);
    }

    /**
     * Binds ViewPager with the ViewPageIndicator.
     */
    public void setViewPager(@NonNull ViewPager viewPager, String contentDescriptionFormat) {
        this.viewPager = viewPager;
        this.contentDescriptionFormat = contentDescriptionFormat;
        viewPager.addOnPageChangeListener(this);
        // The adapter must already be set on the pager, and the dot count is fixed at this moment.
        final int dotCount = viewPager.getAdapter().getCount();
        removeAllViews();
        setDotCount(dotCount);
    }

    @Override
    public void onClick(final View v) {
        if (viewPager == null) {
            return;
        }
        int index = indexOfDot(v);
        if (index < 0) {
            return;
        }
        viewPager.setCurrentItem(index);
    }

    @Override
    public void onPageScrollStateChanged(final int state) {

    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        this.currentPage = position;
        this.pageOffset = positionOffset;
        // Requests a redraw so dispatchDraw moves the circle to the new scroll position.
        postInvalidate();
    }

    @Override
    public void onPageSelected(final int position) {
        setCurDot(position);
    }

    /**
     * Marks the current dot as selected
     *
     * @param dotPosition current position (dot)
     */
    public void setCurDot(int dotPosition) {
        // Ignores positions outside the array and the position already selected, then swaps the
        // enabled states of the old and new dots.
        if (dotPosition >= 0 && dotPosition <= dots.length - 1 && selectedIndex != dotPosition) {
            dots[dotPosition].setEnabled(false);
            dots[selectedIndex].setEnabled(true);
            selectedIndex = dotPosition;
        }
    }
}
