/*
 * Holds outline providers that give views a circle or a rounded-rectangle shape for clipping and
 * shadows. Both size the outline from the view's current width and height each time they are
 * asked.
 */
package app.compat;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Outline providers that clip a view to rounded shapes.
 */
public final class ViewOutlines {

    /** Clips the view to the oval that fills its bounds, a circle for a square view. */
    public static final ViewOutlineProvider ROUNDED_OUTLINE = new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
            outline.setOval(0, 0, view.getWidth(), view.getHeight());
        }
    };

    private ViewOutlines() {
    }

    /** Clips the view to its bounds with corners of the given radius in pixels. */
    public static class RoundedOutline extends ViewOutlineProvider {

        /**
         * Given in pixels, not dp; convert with DensityUtils.dpToPx first.
         */
        private final int radius;

        public RoundedOutline(int radius) {
            this.radius = radius;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
        }
    }
}
