/*
 * A vertical LinearLayoutManager whose pages take their size from a shared ZoomState, with a
 * horizontal pan kept in horizontalOffset. ZoomState clamps the scale to 1..4. On every change it
 * calls the manager that registered itself in init, which resizes the attached pages and moves the
 * pan so the zoom point stays put. LinearLayoutManager places pages without the pan, so every
 * vertical scroll and layout first works in its own coordinates and then shifts all children left
 * by the offset.
 */
package com.cisco.jabber.im.chat.preview

import android.graphics.PointF
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

/**
 * Vertical list of document pages that can be zoomed: every page is as wide as the list times the
 * zoom scale, and a zoomed list pans sideways as well.
 */
class ZoomListLayoutManager(private val zoomState: ZoomState) :
    LinearLayoutManager(zoomState.recyclerView.context) {

    init {
        // Without this, the scale and aspect setters store their values but never resize or re-pan
        // the list.
        zoomState.layoutManager = this
    }

    /**
     * The zoom of one list: its scale (animatable by name), the pages' aspect ratio and the point
     * the zoom keeps in place.
     */
    class ZoomState(val recyclerView: RecyclerView) {
        internal var layoutManager: ZoomListLayoutManager? = null
        private var aspectRatio = 1.0f
        private val vertex = PointF()

        var isZooming = false
            private set

        var scale: Float = 1.0f
            set(value) {
                val old = field
                // Clamped before the callback, so the manager computes offsets with the final
                // scale: 5 becomes 4, and 0.5 becomes 1.
                field = value.coerceIn(MIN_SCALE, MAX_SCALE)
                layoutManager?.onScaleChanged(old, field, vertex.x)
            }

        /** Width of a page at the current scale. */
        val itemWidth: Int
            get() = (recyclerView.width * scale).roundToInt()

        /** Height of a page at the current scale. */
        val itemHeight: Int
            get() = (itemWidth / aspectRatio).roundToInt()

        /** Height of all pages together. */
        val scrollableHeight: Int
            get() = itemHeight * (recyclerView.adapter?.itemCount ?: 0)

        /** Width over height of a page. */
        fun setAspectRatio(ratio: Float) {
            // A zero or negative ratio falls back to 1, which keeps itemHeight finite.
            aspectRatio = if (ratio > 0f) ratio else 1.0f
            layoutManager?.resizeChildren()
        }

        fun startZooming(point: PointF) {
            isZooming = true
            vertex.set(point)
        }

        fun stopZooming() {
            isZooming = false
        }

        fun setCurrentOnScreenVertex(x: Float, y: Float) {
            vertex.set(x, y)
        }
    }

    private var horizontalOffset = 0

    /**
     * This is 0 at scale 1, where pages are exactly as wide as the list; a width of 1000 at scale
     * 2 gives 1000.
     */
    private fun maxHorizontalOffset(): Int = (zoomState.itemWidth - width).coerceAtLeast(0)

    /**
     * Only the attached children get new sizes; requestLayout makes them take effect.
     */
    internal fun resizeChildren() {
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            val params = child.layoutParams
            params.width = zoomState.itemWidth
            params.height = zoomState.itemHeight
            child.layoutParams = params
        }
        requestLayout()
    }

    /**
     * Keeps the point at vertexX where it is on screen while the pages grow or shrink.
     */
    internal fun onScaleChanged(oldScale: Float, newScale: Float, vertexX: Float) {
        if (oldScale > 0f) {
            // Scales the content position under vertexX. For offset 0, vertex 500 and scale 1 to
            // 2, this gives 500*2-500 = 500, within the maximum of 1000 for a 1000-wide list.
            val target = ((horizontalOffset + vertexX) * newScale / oldScale - vertexX).roundToInt()
            horizontalOffset = target.coerceIn(0, maxHorizontalOffset())
        }
        resizeChildren()
    }

    override fun canScrollHorizontally(): Boolean = zoomState.scale > 1.0f

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        // Returns only the distance actually used: offset 900, maximum 1000 and dx 300 move 100
        // and report 100.
        val newOffset = (horizontalOffset + dx).coerceIn(0, maxHorizontalOffset())
        val consumed = newOffset - horizontalOffset
        horizontalOffset = newOffset
        offsetChildrenHorizontal(-consumed)
        return consumed
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        // The pan is undone so existing pages line up with the pages super adds during the scroll,
        // then reapplied to all of them.
        offsetChildrenHorizontal(horizontalOffset)
        val consumed = super.scrollVerticallyBy(dy, recycler, state)
        offsetChildrenHorizontal(-horizontalOffset)
        return consumed
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        super.onLayoutChildren(recycler, state)
        // Re-clamped because the width or scale may have changed since the last pan.
        horizontalOffset = horizontalOffset.coerceIn(0, maxHorizontalOffset())
        offsetChildrenHorizontal(-horizontalOffset)
    }

    companion object {
        private const val MIN_SCALE = 1.0f
        private const val MAX_SCALE = 4.0f
    }
}
