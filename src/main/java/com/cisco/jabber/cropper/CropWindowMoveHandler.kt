/*
 * Drags one handle of a crop rectangle. The constructor records how far the first touch lies from
 * the chosen handle of the helper's crop rect. Each move call subtracts that offset from the
 * finger to find where the handle belongs. Edge and corner handles then set left or right, and
 * then top or bottom, each clamped by bounds and by the helper's size limits; CENTER only shifts
 * the rect.
 */
package com.cisco.jabber.cropper

import android.graphics.RectF

/**
 * Moves one edge, one corner or (CENTER) the whole crop window while a finger drags it. The offset
 * between the first touch and the handle is kept, so the handle does not jump under the finger.
 */
internal class CropWindowMoveHandler(
    private val type: Type,
    private val helper: CropWindowHelper,
    touchX: Float,
    touchY: Float
) {
    enum class Type {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, LEFT, TOP, RIGHT, BOTTOM, CENTER
    }

    /**
     * Snapshot of the crop rect at the first touch; it is used only to compute the two offsets
     * below.
     */
    private val start = helper.getCropRectCopy().let { RectF(it) }
    /**
     * Example: a LEFT handle with rect.left 100 touched at x 108 gives offsetX 8, so a later
     * finger at 150 puts the left edge at 142, not 150.
     */
    private val offsetX = touchX - handleX(start)
    private val offsetY = touchY - handleY(start)

    private fun handleX(rect: RectF): Float = when (type) {
        Type.TOP_LEFT, Type.BOTTOM_LEFT, Type.LEFT -> rect.left
        Type.TOP_RIGHT, Type.BOTTOM_RIGHT, Type.RIGHT -> rect.right
        else -> rect.centerX()
    }

    private fun handleY(rect: RectF): Float = when (type) {
        Type.TOP_LEFT, Type.TOP_RIGHT, Type.TOP -> rect.top
        Type.BOTTOM_LEFT, Type.BOTTOM_RIGHT, Type.BOTTOM -> rect.bottom
        else -> rect.centerY()
    }

    /**
     * Updates rect for the finger at (x, y), keeping it inside bounds and within the helper's
     * size limits.
     */
    fun move(rect: RectF, x: Float, y: Float, bounds: RectF) {
        val hx = x - offsetX
        val hy = y - offsetY
        if (type == Type.CENTER) {
            val dx = (hx - rect.centerX()).clampTo(bounds.left - rect.left, bounds.right - rect.right)
            val dy = (hy - rect.centerY()).clampTo(bounds.top - rect.top, bounds.bottom - rect.bottom)
            rect.offset(dx, dy)
            return
        }
        val minW = helper.minCropWidth
        val minH = helper.minCropHeight
        val maxW = helper.maxCropWidth
        val maxH = helper.maxCropHeight
        when (type) {
            // Left-edge range: with right 500, minW 50, maxW 300 and bounds.left 0, left may lie
            // in 200..450, so a wanted 142 becomes 200.
            Type.TOP_LEFT, Type.BOTTOM_LEFT, Type.LEFT ->
                rect.left = hx.clampTo(maxOf(bounds.left, rect.right - maxW), rect.right - minW)
            Type.TOP_RIGHT, Type.BOTTOM_RIGHT, Type.RIGHT ->
                rect.right = hx.clampTo(rect.left + minW, minOf(bounds.right, rect.left + maxW))
            else -> Unit
        }
        when (type) {
            Type.TOP_LEFT, Type.TOP_RIGHT, Type.TOP ->
                rect.top = hy.clampTo(maxOf(bounds.top, rect.bottom - maxH), rect.bottom - minH)
            Type.BOTTOM_LEFT, Type.BOTTOM_RIGHT, Type.BOTTOM ->
                rect.bottom = hy.clampTo(rect.top + minH, minOf(bounds.bottom, rect.top + maxH))
            else -> Unit
        }
    }

    /**
     * When low exceeds high the range is empty and low is returned.
     */
    private fun Float.clampTo(low: Float, high: Float): Float =
        if (low > high) low else this.coerceAtLeast(low).coerceAtMost(high)
}
