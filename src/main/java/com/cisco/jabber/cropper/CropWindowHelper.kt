/*
 * Decides which part of a crop window a touch grabs, and holds the window's current rectangle and
 * size limits. Callers feed it state through setImageBounds, setCropOptions, setMaxSize,
 * setMinSize and setCropRect. getMoveHandler then reads cropRect to map a touch point to a handle
 * type based on the shape, and wraps that type, this helper and the touch point in a
 * CropWindowMoveHandler. The min and max crop properties combine view-space bounds with
 * result-size limits divided by the current scale. cropRect is shared mutable state, so a hit test
 * reflects only the last setCropRect call.
 */
package com.cisco.jabber.cropper

import android.graphics.RectF

internal class CropWindowHelper {
    /**
     * Upper bounds in view space, set by setImageBounds; maxCropWidth and maxCropHeight cap them
     * further by the result limits.
     */
    private var maxX = 0f
    private var maxY = 0f
    /**
     * Result-size limits are written by both setCropOptions and setMaxSize, so whichever of the
     * two runs last wins.
     */
    private var maxWidth = 0f
    private var maxHeight = 0f
    private val cropRect = RectF()
    /**
     * Scratch rect reused by getCropRectCopy; each call overwrites it, so a caller that kept an
     * earlier result sees it change.
     */
    private val cropRectCopy = RectF()
    /**
     * Scale passed to setImageBounds; it is the divisor that turns result-size limits into
     * view-space limits.
     */
    var scaleX = 1.0f
        private set
    var scaleY = 1.0f
        private set

    /**
     * Takes the larger of the two axis gaps, so "near" means inside a square of half-side
     * tolerance, not a circle; e.g. (10,4) to (0,0) gives 10.
     */
    private fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        return Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2))
    }

    private val isTooSmall: Boolean
        get() = !isLargeEnough

    // The outer sixth of the rect on each side picks an edge or corner; the middle picks the center
    private fun getGeneralHandle(
        x: Float,
        y: Float,
        allowCenter: Boolean
    ): CropWindowMoveHandler.Type? {
        // Example: a rect at left 0, top 0, sized 60 by 120, gives startX 10, startY 20 and endY
        // 100; the point x 5, y 110 is in the left column past endY, so it is BOTTOM_LEFT. Points
        // outside the rect are not rejected: x -50 still falls in the left column.
        val width = cropRect.width()
        val startX = width / 6f
        val left = cropRect.left
        val height = cropRect.height()
        val startY = height / 6f
        val top = cropRect.top
        val endY = top + 5 * startY
        return if (x < left + startX) {
            if (y < top + startY) {
                CropWindowMoveHandler.Type.TOP_LEFT
            } else if (y < endY) {
                CropWindowMoveHandler.Type.LEFT
            } else {
                CropWindowMoveHandler.Type.BOTTOM_LEFT
            }
        } else if (x < left + startX * 5) {
            if (y < top + startY) {
                CropWindowMoveHandler.Type.TOP
            } else if (y < endY) {
                // The middle cell with allowCenter false yields null, which getMoveHandler turns
                // into no handler.
                if (allowCenter) CropWindowMoveHandler.Type.CENTER else null
            } else {
                CropWindowMoveHandler.Type.BOTTOM
            }
        } else {
            if (y < top + startY) {
                CropWindowMoveHandler.Type.TOP_RIGHT
            } else if (y < endY) {
                CropWindowMoveHandler.Type.RIGHT
            } else {
                CropWindowMoveHandler.Type.BOTTOM_RIGHT
            }
        }
    }

    private fun getHorizontalOnlyHandle(
        x: Float,
        y: Float,
        tolerance: Float,
        allowCenter: Boolean
    ): CropWindowMoveHandler.Type? {
        // Only the midpoints of the left and right edges are grab targets. Other touches inside
        // the rect move the window if allowed, and everything else falls through to the sixths
        // grid.
        return when {
            distance(x, y, cropRect.left, cropRect.centerY()) <= tolerance -> {
                CropWindowMoveHandler.Type.LEFT
            }
            distance(x, y, cropRect.right, cropRect.centerY()) <= tolerance -> {
                CropWindowMoveHandler.Type.RIGHT
            }
            allowCenter && isInside(
                x,
                y,
                cropRect.left,
                cropRect.top,
                cropRect.right,
                cropRect.bottom
            ) -> {
                CropWindowMoveHandler.Type.CENTER
            }
            else -> getGeneralHandle(x, y, allowCenter)
        }
    }

    private fun getRectangleHandle(
        x: Float,
        y: Float,
        tolerance: Float,
        allowCenter: Boolean
    ): CropWindowMoveHandler.Type? {
        // Order matters. Corners are tested first, so they win where their squares overlap an edge
        // band. A too-small window checks CENTER before the edges, so an inside touch moves it
        // instead of resizing it. A large window only gets CENTER after every edge test misses.
        return when {
            isNearCorner(x, y, cropRect.left, cropRect.top, tolerance) -> {
                CropWindowMoveHandler.Type.TOP_LEFT
            }
            isNearCorner(x, y, cropRect.right, cropRect.top, tolerance) -> {
                CropWindowMoveHandler.Type.TOP_RIGHT
            }
            isNearCorner(x, y, cropRect.left, cropRect.bottom, tolerance) -> {
                CropWindowMoveHandler.Type.BOTTOM_LEFT
            }
            isNearCorner(x, y, cropRect.right, cropRect.bottom, tolerance) -> {
                CropWindowMoveHandler.Type.BOTTOM_RIGHT
            }
            allowCenter && isInside(
                x,
                y,
                cropRect.left,
                cropRect.top,
                cropRect.right,
                cropRect.bottom
            ) && isTooSmall -> CropWindowMoveHandler.Type.CENTER
            isNearHorizontalEdge(
                x,
                y,
                cropRect.left,
                cropRect.right,
                cropRect.top,
                tolerance
            ) -> {
                CropWindowMoveHandler.Type.TOP
            }
            isNearHorizontalEdge(
                x,
                y,
                cropRect.left,
                cropRect.right,
                cropRect.bottom,
                tolerance
            ) -> {
                CropWindowMoveHandler.Type.BOTTOM
            }
            isNearVerticalEdge(
                x,
                y,
                cropRect.left,
                cropRect.top,
                cropRect.bottom,
                tolerance
            ) -> {
                CropWindowMoveHandler.Type.LEFT
            }
            isNearVerticalEdge(
                x,
                y,
                cropRect.right,
                cropRect.top,
                cropRect.bottom,
                tolerance
            ) -> {
                CropWindowMoveHandler.Type.RIGHT
            }
            allowCenter && isInside(
                x,
                y,
                cropRect.left,
                cropRect.top,
                cropRect.right,
                cropRect.bottom
            ) && isLargeEnough -> {
                CropWindowMoveHandler.Type.CENTER
            }
            else -> getGeneralHandle(x, y, allowCenter)
        }
    }

    private fun getVerticalOnlyHandle(
        x: Float,
        y: Float,
        tolerance: Float,
        allowCenter: Boolean
    ): CropWindowMoveHandler.Type? {
        // Mirror of getHorizontalOnlyHandle, using the midpoints of the top and bottom edges
        // instead.
        return when {
            distance(x, y, cropRect.centerX(), cropRect.top) <= tolerance -> {
                CropWindowMoveHandler.Type.TOP
            }
            distance(x, y, cropRect.centerX(), cropRect.bottom) <= tolerance -> {
                CropWindowMoveHandler.Type.BOTTOM
            }
            allowCenter && isInside(
                x,
                y,
                cropRect.left,
                cropRect.top,
                cropRect.right,
                cropRect.bottom
            ) -> {
                CropWindowMoveHandler.Type.CENTER
            }
            else -> getGeneralHandle(x, y, allowCenter)
        }
    }

    /**
     * Comparisons are strict, so a point lying exactly on a border does not count as inside.
     */
    private fun isInside(x: Float, y: Float, l: Float, t: Float, r: Float, b: Float): Boolean {
        return x > l && x < r && y > t && y < b
    }

    private fun isNearCorner(x: Float, y: Float, cx: Float, cy: Float, targetRadius: Float): Boolean {
        return distance(x, y, cx, cy) <= targetRadius
    }

    private fun isNearHorizontalEdge(
        x: Float,
        y: Float,
        l: Float,
        r: Float,
        edgeY: Float,
        targetRadius: Float
    ): Boolean {
        // The x range is open, so at the very ends of the edge only the corner checks can match.
        return x > l && x < r && Math.abs(y - edgeY) <= targetRadius
    }

    private fun isNearVerticalEdge(
        x: Float,
        y: Float,
        edgeX: Float,
        t: Float,
        b: Float,
        targetRadius: Float
    ): Boolean {
        return Math.abs(x - edgeX) <= targetRadius && y > t && y < b
    }

    private var minX = 0f
    private var minY = 0f
    private var minWidth = 0f
    private var minHeight = 0f

    /**
     * Smaller of the view bound and the result limit in view units; e.g. maxY 800, maxHeight 2000
     * and scaleY 4 give 500.
     */
    val maxCropHeight: Float
        get() = maxY.coerceAtMost(maxHeight / scaleY)

    val maxCropWidth: Float
        get() = maxX.coerceAtMost(maxWidth / scaleX)

    /**
     * Larger of the window minimum and the result minimum in view units; e.g. minY 40, minHeight
     * 300 and scaleY 5 give 60.
     */
    val minCropHeight: Float
        get() = minY.coerceAtLeast((minHeight / scaleY))

    val minCropWidth: Float
        get() = minX.coerceAtLeast((minWidth / scaleX))

    fun getMoveHandler(
        x: Float,
        y: Float,
        tolerance: Float,
        shape: CropImageView.CropShape,
        allowCenter: Boolean
    ): CropWindowMoveHandler? {
        // OVAL ignores tolerance and uses only the sixths grid; the other shapes try
        // tolerance-based targets first.
        val type = when (shape) {
            CropImageView.CropShape.RECTANGLE ->  {
                getRectangleHandle(
                    x,
                    y,
                    tolerance,
                    allowCenter
                )
            }

            CropImageView.CropShape.OVAL ->  {
                getGeneralHandle(
                    x,
                    y,
                    allowCenter
                )
            }
            CropImageView.CropShape.RECTANGLE_VERTICAL_ONLY -> {
                getVerticalOnlyHandle(
                    x,
                    y,
                    tolerance,
                    allowCenter
                )
            }
            CropImageView.CropShape.RECTANGLE_HORIZONTAL_ONLY -> {
                getHorizontalOnlyHandle(
                    x,
                    y,
                    tolerance,
                    allowCenter
                )
            }
        }
        // A null type means the touch hit nothing grabbable, so the caller gets null instead of a
        // handler.
        return if (type != null) CropWindowMoveHandler(type, this, x, y) else null
    }

    fun getCropRectCopy() = cropRectCopy.apply { set(cropRect) }

    /**
     * Leaves the min and max result sizes alone; the scales set here become divisors in the min
     * and max crop properties.
     */
    fun setImageBounds(maxX: Float, maxY: Float, scaleX: Float, scaleY: Float) {
        this.maxX = maxX
        this.maxY = maxY
        this.scaleX = scaleX
        this.scaleY = scaleY
    }

    /**
     * Overwrites all six limits from the options; later setMaxSize or setMinSize calls can replace
     * the result sizes.
     */
    fun setCropOptions(options: CropImageOptions) {
        minX = options.minCropWindowWidth
        minY = options.minCropWindowHeight
        minWidth = options.minCropResultWidth
        minHeight = options.minCropResultHeight
        maxWidth = options.maxCropResultWidth
        maxHeight = options.maxCropResultHeight
    }

    fun setMaxSize(width: Int, height: Int) {
        maxWidth = width.toFloat()
        maxHeight = height.toFloat()
    }

    fun setMinSize(width: Int, height: Int) {
        minWidth = width.toFloat()
        minHeight = height.toFloat()
    }

    /**
     * Copies the values, so later changes to the caller's rect do not affect this helper.
     */
    fun setCropRect(rect: RectF) {
        cropRect.set(rect)
    }

    /**
     * A window under 100 on either side counts as too small, which moves CENTER ahead of the edges
     * in getRectangleHandle.
     */
    val isLargeEnough: Boolean
        get() = !(cropRect.width() < 100 || cropRect.height() < 100)
}
