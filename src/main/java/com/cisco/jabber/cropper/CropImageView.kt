/*
 * layoutImage fits the bitmap with a matrix, records the drawn area as imageRect, places a square
 * cropRect inside it in view coordinates, and gives both to CropWindowHelper. On ACTION_DOWN the
 * helper picks a move handler; that handler edits cropRect, which is then synced back to the
 * helper. onDraw shades the picture outside the window, and getCroppedImage maps the window back
 * to bitmap pixels.
 */
package com.cisco.jabber.cropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

/**
 * Shows a picture fitted in the view with a crop window over it. The window can be moved and
 * resized by touch (see CropWindowHelper and CropWindowMoveHandler); getCroppedImage returns the
 * part of the picture under it.
 */
class CropImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    enum class CropShape {
        RECTANGLE, OVAL, RECTANGLE_VERTICAL_ONLY, RECTANGLE_HORIZONTAL_ONLY
    }

    /**
     * Chooses the outline that is drawn and is passed to the helper when a touch starts; setting
     * it redraws the view.
     */
    var cropShape: CropShape = CropShape.OVAL
        set(value) {
            field = value
            invalidate()
        }

    private val helper = CropWindowHelper().apply { setCropOptions(CropImageOptions()) }
    private var bitmap: Bitmap? = null
    /**
     * Bitmap-to-view mapping, kept so that getCroppedImage can invert it.
     */
    private val imageMatrixFit = Matrix()
    /** Where the picture is drawn, in view coordinates. */
    private val imageRect = RectF()
    private val cropRect = RectF()
    private var moveHandler: CropWindowMoveHandler? = null
    /**
     * 24 dp in pixels, for example 48 at density 2, handed to the helper when a touch starts.
     */
    private val touchTolerance = 24 * resources.displayMetrics.density

    private val shadePaint = Paint().apply { color = Color.argb(119, 0, 0, 0) }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2 * resources.displayMetrics.density
    }
    private val windowPath = Path()

    init {
        // MATRIX makes the view draw with imageMatrix, so the picture lands exactly where
        // imageRect says.
        scaleType = ScaleType.MATRIX
    }

    override fun setImageBitmap(bm: Bitmap?) {
        bitmap = bm
        super.setImageBitmap(bm)
        layoutImage()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutImage()
    }

    /** Fits the picture in the view and puts a centred square window over it. */
    private fun layoutImage() {
        val bm = bitmap
        // Without a picture, or before the view has a size, there is nothing to fit;
        // setImageBitmap or onSizeChanged calls this again later.
        if (bm == null || width == 0 || height == 0) {
            return
        }
        imageMatrixFit.setRectToRect(
            RectF(0f, 0f, bm.width.toFloat(), bm.height.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            Matrix.ScaleToFit.CENTER
        )
        imageMatrix = imageMatrixFit
        imageRect.set(0f, 0f, bm.width.toFloat(), bm.height.toFloat())
        imageMatrixFit.mapRect(imageRect)
        // Picture pixels per view pixel, used for the result size limits.
        helper.setImageBounds(
            imageRect.width(), imageRect.height(),
            bm.width / imageRect.width(), bm.height / imageRect.height()
        )
        // Each layout resets the window to a square 80% of the shorter side. A 1000x500 bitmap in
        // a 400x400 view scales by 0.4 to imageRect (0,100,400,300), with ratios 2.5, side 160 and
        // cropRect (120,120,280,280).
        val side = minOf(imageRect.width(), imageRect.height()) * 0.8f
        cropRect.set(
            imageRect.centerX() - side / 2, imageRect.centerY() - side / 2,
            imageRect.centerX() + side / 2, imageRect.centerY() + side / 2
        )
        helper.setCropRect(cropRect)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (bitmap == null) {
            return
        }
        windowPath.reset()
        if (cropShape == CropShape.OVAL) {
            windowPath.addOval(cropRect, Path.Direction.CW)
        } else {
            windowPath.addRect(cropRect, Path.Direction.CW)
        }
        canvas.save()
        // The shade covers only the picture outside the window; the border is drawn after restore
        // so that it is not clipped.
        canvas.clipOutPath(windowPath)
        canvas.drawRect(imageRect, shadePaint)
        canvas.restore()
        canvas.drawPath(windowPath, borderPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (bitmap == null || !isEnabled) {
            return false
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                moveHandler = helper.getMoveHandler(event.x, event.y, touchTolerance, cropShape, true)
                // A touch that misses the window returns false, so the view gets no more events of
                // that gesture; a hit stops parents from taking the drag.
                if (moveHandler != null) {
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                return moveHandler != null
            }
            MotionEvent.ACTION_MOVE -> {
                val handler = moveHandler ?: return false
                handler.move(cropRect, event.x, event.y, imageRect)
                // The handler edits cropRect in place, so the helper is given the new rectangle
                // after each move.
                helper.setCropRect(cropRect)
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val handled = moveHandler != null
                moveHandler = null
                parent?.requestDisallowInterceptTouchEvent(false)
                // A handled gesture counts as a click only when it ends with ACTION_UP, not when
                // it is cancelled.
                if (handled && event.actionMasked == MotionEvent.ACTION_UP) {
                    performClick()
                }
                return handled
            }
        }
        return false
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    /** The part of the picture under the crop window, or null when there is no picture. */
    fun getCroppedImage(): Bitmap? {
        val bm = bitmap ?: return null
        val inverse = Matrix()
        // A matrix with zero scale has no inverse, and then no crop is returned.
        if (!imageMatrixFit.invert(inverse)) {
            return null
        }
        val source = RectF(cropRect)
        inverse.mapRect(source)
        // Bounds are clamped into the bitmap with at least one pixel each way, since createBitmap
        // needs a nonzero size. In the example above the window maps to x 300..700 and y 50..450,
        // a 400x400 crop.
        val left = source.left.toInt().coerceIn(0, bm.width - 1)
        val top = source.top.toInt().coerceIn(0, bm.height - 1)
        val right = source.right.toInt().coerceIn(left + 1, bm.width)
        val bottom = source.bottom.toInt().coerceIn(top + 1, bm.height)
        return Bitmap.createBitmap(bm, left, top, right - left, bottom - top)
    }
}
