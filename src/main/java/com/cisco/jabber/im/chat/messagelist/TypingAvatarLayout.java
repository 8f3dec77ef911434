package com.cisco.jabber.im.chat.messagelist;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import java.util.concurrent.TimeUnit;

import app.compat.ViewUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.system.widgets.AvatarLayout;

/**
 * Implements a custom layout that is able to display the avatar of the 
 * user who is currently typing.
 */
public class TypingAvatarLayout extends AvatarLayout {

    // A list of dot views
    private ImageView[] dotViews;
    // Container holding the three animated dots
    private View typingContainer;
    // Current index of ImageView we are animating
    private int dotIndex = 0;
    // Main UI handler
    private Handler handler;
    // Flag indicating that a typing event has been received and the
    // avatar layout must be displayed
    private boolean typing = false;

    /**
     * Construtor for this object.
     * 
     * @param context The Android context
     * @param attrs The attribute set for the view
     */
    public TypingAvatarLayout(Context context, AttributeSet attrs) {
        // The children are inflated here, before onFinishInflate runs findViews, so the dot views
        // already exist when they are looked up.
        super(context, attrs);
        inflateLayout();
    }

    /**
     * Inflates root layout of this widget
     */
    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.typing_indicator_container, this, true);
    }

    /**
     * Makes all dots dark grey
     */
    private void resetDots() {
        for (ImageView dot : dotViews) {
            dot.setImageResource(R.drawable.ic_dot_darkgrey);
        }
    }

    /**
     * Finds inner views and initializes handler
     */
    private void findViews() {
        typingContainer = ViewUtils.requireViewByIdOrThrow(this, R.id.readers_typing_container);
        dotViews = new ImageView[] {
                ViewUtils.requireViewByIdOrThrow(this, R.id.reader_typing_dot_first),
                ViewUtils.requireViewByIdOrThrow(this, R.id.reader_typing_dot_second),
                ViewUtils.requireViewByIdOrThrow(this, R.id.reader_typing_dot_third)
        };

        handler = new Handler();
    }

    /**
     * Stops running any delayed handler task and hides typing indicator
     */
    private void stopAnimation() {
        // The handler is null until findViews has run, so this may be called before that without
        // failing.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        typingContainer.setVisibility(View.GONE);
    }

    /**
     * Makes the current dot light grey and schedules returning it to dark grey
     */
    private void setDotLight() {
        // dotIndex only grows, so the modulo picks the dot: 0, 1 and 2 map to the three dots, and
        // 4 maps back to the second dot.
        dotViews[dotIndex % dotViews.length].setImageResource(R.drawable.ic_dot_lightgrey);
        // Each step re-posts only while the container is visible. Once it is hidden, the
        // light/dark chain stops after at most one more step.
        if (typingContainer.getVisibility() == View.VISIBLE) {
            // A dot stays light for 200 ms and dark for 200 ms before the next one lights, so a
            // pass over all three dots takes 1200 ms.
            handler.postDelayed(darkDotRunnable, 200);
        }
    }

    /**
     * Returns darkgrey color to the current dot and schedules the next one
     */
    private void setDotDark() {
        dotViews[dotIndex % dotViews.length].setImageResource(R.drawable.ic_dot_darkgrey);
        if (typingContainer.getVisibility() == View.VISIBLE) {
            handler.postDelayed(advanceDotRunnable, 200);
        }
    }

    private Runnable stopTypingRunnable = new Runnable() {
        @Override
        public void run() {
            stopTyping();
        }
    };

    private Runnable darkDotRunnable = new Runnable() {
        @Override
        public void run() {
            setDotDark();
        }
    };

    private Runnable advanceDotRunnable = new Runnable() {
        @Override
        public void run() {
            // Moving to the next dot happens after the dark phase, so only one dot is ever light.
            dotIndex++;
            setDotLight();
        }
    };

    /**
     * Stops the animation.
     */
    public void stopTyping() {
        typing = false;
        stopAnimation();
    }

    /**
     * Initiates typing/animation
     */
    public void startTyping() {
        // Start from the first dot
        dotIndex = 0;
        resetDots();
        typingContainer.setVisibility(View.VISIBLE);


        // Stop any animation and begin
        handler.removeCallbacksAndMessages(null);
        typing = true;

        setDotLight();

        // Stops the animation if typing is not restarted within 20 seconds
        handler.postDelayed(stopTypingRunnable, TimeUnit.SECONDS.toMillis(20));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching stops the animation but leaves typing set, so a typing state that hadn't ended
        // resumes when the view is attached again.
        if (typing) {
            startTyping();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViews();
    }
}
