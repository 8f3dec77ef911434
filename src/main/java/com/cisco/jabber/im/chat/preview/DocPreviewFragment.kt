/*
 * Shows a shared file's preview pages as a vertical list that can be pinch- and double-tap-zoomed,
 * with a draggable page-indicator thumb. onViewCreated builds one PreviewModel per preview page,
 * hands them to PreviewAdapter, and lays them out with a ZoomListLayoutManager driven by a shared
 * ZoomState. The touch listeners and the scroll listener share the isDragging and isSwiping flags
 * and the thumb view: scrolling moves the thumb and updates its "page x of y" text, and dragging
 * the thumb scrolls the list. Every zoom change goes through zoomState, which the view holders
 * also read to size each page image.
 */
package com.cisco.jabber.im.chat.preview

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.PointF
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.cisco.im.intune.R
import com.cisco.jabber.utils.Logger
import app.compat.ViewUtils
import app.ui.binding.FullScreenDocPreviewBinding
import java.util.Locale

class DocPreviewFragment : FullScreenPreviewFragment() {
    private lateinit var binding: FullScreenDocPreviewBinding
    /**
     * Set while the user is dragging the page thumb; the scroll listener then stops repositioning
     * the thumb so it follows the finger instead.
     */
    private var isDragging: Boolean = false
    /**
     * Set once a move on the list has gone past the 7 px threshold without being mostly
     * horizontal, so later moves skip the direction test.
     */
    private var isSwiping: Boolean = false
    private lateinit var zoomState: ZoomListLayoutManager.ZoomState
    private lateinit var scaleGestureDetector: ScaleGestureDetector
    private lateinit var doubleTapGestureDetector: GestureDetector
    /**
     * Format string for the thumb label, filled with the visible page number and the page count;
     * it is loaded in onCreate before any scroll event can use it.
     */
    private var pageFormat: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pageFormat = getString(R.string.page_x_of_y_format)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FullScreenDocPreviewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a preview file nothing is set up, so the list keeps no adapter or listeners.
        val im = previewFile ?: return
        val previewList = mutableListOf<PreviewModel>()
        val previewsMessage = im.pages

        if (im.canBePreviewed && previewsMessage != null) {
            // Each page gets an id of the file id plus its page index, so pages 0, 1, 2 of one
            // file get consecutive ids.
            for (i in 0L until previewsMessage.getNumOfPreviewPages()) {
                val previewId = previewsMessage.getFileId() + i
                previewList.add(PreviewModel(previewId, i, previewsMessage))
            }
        } else {
            // The list is still given an empty adapter below, so later code can rely on the layout
            // manager and adapter being present.
            hidePreview()
        }

        zoomState = ZoomListLayoutManager.ZoomState(binding.docList)
        val zoomLayout = ZoomListLayoutManager(zoomState)
        zoomLayout.setAutoMeasureEnabled(true)

        binding.docList.layoutManager = zoomLayout
        binding.docList.adapter = PreviewAdapter(previewList)

        // Setup detectors
        scaleGestureDetector = ScaleGestureDetector(requireContext(), ScaleListener())
        doubleTapGestureDetector = GestureDetector(activity, GestureListener())

        val thumbnail = im.thumbnail
        if (thumbnail == null) {
            Logger.info(Logger.LoggerModule.IM, "DocPreview", "viewCreated", "no thumbnail, show not support")
            hidePreview()
        } else {
            // The page aspect ratio comes from the thumbnail, for example 600 by 800 gives 0.75,
            // and zoomState uses it to size each page.
            val aspectRatio = thumbnail.width.toFloat() / thumbnail.height.toFloat()
            zoomState.setAspectRatio(aspectRatio)
            // Listeners are only installed when a thumbnail exists, so a file without one gets no
            // zoom, scroll or thumb handling.
            initListeners()
        }
    }

    private val recyclerTouchListener = object : View.OnTouchListener {
        private var startPoint: PointF? = null
        private var lastPoint: PointF? = null
        private var dragging: Boolean = false

        // Both gesture detectors see every event first; while a pinch is running or the list is
        // zoomed past 1x, the event is left unconsumed.
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            this@DocPreviewFragment.scaleGestureDetector.onTouchEvent(event)
            this@DocPreviewFragment.doubleTapGestureDetector.onTouchEvent(event)

            if (this@DocPreviewFragment.scaleGestureDetector.isInProgress || zoomState.scale > 1) {
                return false
            }

            when (event.action) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_POINTER_DOWN -> {
                    startPoint = PointF(event.x, event.y)
                    // lastPoint is a separate copy so that changing it cannot move startPoint.
                    lastPoint = PointF().apply { set(startPoint!!) }
                    dragging = false
                    this@DocPreviewFragment.isSwiping = false
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (dragging) return true
                    if (this@DocPreviewFragment.isDragging) return true

                    updateThumbVisibility(true)
                    startPoint?.let { start ->
                        if (!this@DocPreviewFragment.isSwiping) {
                            val dist = this@DocPreviewFragment.distance(start, PointF(event.x, event.y))
                            // A move counts as horizontal when its x travel is over twice its y
                            // travel; for example dx 10 and dy 4 gives a distance of about 10.8,
                            // past 7, and 10 > 8, so it is consumed as a drag.
                            if (dist > 7.0f) {
                                // Mostly horizontal movement
                                if (Math.abs(start.x - event.x) > Math.abs(start.y - event.y) * 2) {
                                    dragging = true
                                    return true
                                }
                                this@DocPreviewFragment.isSwiping = true
                            }
                        }
                    }
                    // Unconsumed moves fall through so the list can scroll vertically.
                    return false
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_POINTER_UP,
                MotionEvent.ACTION_CANCEL -> {
                    this@DocPreviewFragment.isSwiping = false
                    dragging = false
                    updateThumbVisibility(false)
                    v.performClick()
                    return true
                }
            }
            return false
        }
    }

    private val thumbTouchListener = View.OnTouchListener { v, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_POINTER_DOWN -> {
                this@DocPreviewFragment.isSwiping = false
                // A drag only starts when the thumb is showing; a touch on a hidden thumb clears
                // the drag flag and lets the event pass on.
                if (ViewUtils.isVisible(binding.thumbView)) {
                    this@DocPreviewFragment.isDragging = true
                    updateThumbVisibility(true)
                    return@OnTouchListener true
                } else {
                    this@DocPreviewFragment.isDragging = false
                    updateThumbVisibility(false)
                    v.performClick()
                    return@OnTouchListener false
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (this@DocPreviewFragment.isDragging) {
                    try {
                        // Move the thumb within the list bounds and scroll the list proportionally
                        val visibleHeight = zoomState.scrollableHeight
                        val scrollRange = visibleHeight - binding.docList.height
                        val maxThumbRange = (binding.docList.height - binding.thumbView.height).toFloat()
                        // The thumb's new offset is clamped to between 0 and the list height minus
                        // the thumb height.
                        val destY = maxThumbRange.coerceAtMost(binding.thumbView.translationY + event.y)
                        val newY = 0.0f.coerceAtLeast(destY)
                        val diff = newY - binding.thumbView.translationY
                        val remainingSpace = diff * scrollRange
                        // The list scrolls by the thumb movement times scrollRange divided by the
                        // list height. With scrollableHeight 5000, a list height of 1000 and a
                        // thumb 100 high, a thumb at 200 moved by 50 gives diff 50 and scrollBy(0,
                        // 200).
                        binding.docList.scrollBy(0, Math.round(remainingSpace / binding.docList.height))
                        binding.thumbView.translationY = newY
                        updateThumbVisibility(true)
                        return@OnTouchListener true
                    } catch (ex: Exception) {
                        // Any failure during the drag is logged and the move is left unconsumed
                        // rather than crashing the gesture.
                        Logger.error(Logger.LoggerModule.IM, "DocPreview", "dragThumb", "exception:${ex.message}")
                        return@OnTouchListener false
                    }
                }
                return@OnTouchListener false
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_POINTER_UP,
            MotionEvent.ACTION_CANCEL -> {
                this@DocPreviewFragment.isDragging = false
                updateThumbVisibility(false)
                v.performClick()
                return@OnTouchListener false
            }
        }
        false
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        private var scrolledPixels: Int = 0
        private var maxScroll: Int = 0
        private var thumbY: Int = 0
        private var scrolledDistance: Int = 0
        private var scrollableHeight: Int = 0
        private var scrollRatio: Float = 0.0f
        private var visiblePage: Int = 0

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            when (newState) {
                // Any scroll shows the thumb at full opacity and asks the delegate to hide its
                // controls; going idle starts the thumb's fade.
                RecyclerView.SCROLL_STATE_SETTLING,
                RecyclerView.SCROLL_STATE_DRAGGING -> {
                    updateThumbVisibility(true)
                    previewDelegate?.showControls(false)
                }
                RecyclerView.SCROLL_STATE_IDLE -> {
                    updateThumbVisibility(false)
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val currentView = recyclerView.getChildAt(0) ?: return
            val zoomStateInstance = zoomState
            scrollableHeight = zoomStateInstance.scrollableHeight
            maxScroll = scrollableHeight - recyclerView.height
            scrollRatio = scrollableHeight.toFloat() / maxScroll.toFloat()
            // The distance scrolled is estimated as the first child's position times its height,
            // minus its top, so every page is assumed to be as tall as that child.
            scrolledDistance = (recyclerView.getChildLayoutPosition(currentView) * currentView.height) - currentView.top
            scrolledPixels = (scrollRatio * scrolledDistance).toInt()
            val scrollPercentage = scrolledPixels.toFloat() / scrollableHeight.toFloat()
            // Worked example: scrollableHeight 5000 and a list height of 1000 give maxScroll 4000
            // and a ratio of 1.25. A first child at position 2, 1200 high with top -300, gives a
            // distance of 2700 and scrolledPixels of 3375. That is 0.675 of the height, so the
            // thumb sits at 0.675 * (1000 - 100) = 607.
            thumbY = (scrollPercentage * (recyclerView.height - binding.thumbView.height)).toInt()
            thumbY = Math.max(0, thumbY)
            // While the user drags the thumb, the thumb touch listener owns its position.
            if (!this@DocPreviewFragment.isDragging) {
                binding.thumbView.translationY = thumbY.toFloat()
            }
            val positionStart = recyclerView.adapter?.itemCount ?: 0
            // The page number is scrolledPixels over the child height plus one, capped at the item
            // count; in the example above, 3375 / 1200 + 1 = 3.
            visiblePage = Math.min(positionStart, scrolledPixels / currentView.height + 1)
            // Locale.US keeps the page digits in Western form whatever the device locale.
            binding.thumbView.text = String.format(Locale.US, pageFormat, visiblePage, recyclerView.adapter?.itemCount)
        }
    }

    private fun initListeners() {
        binding.docList.addOnScrollListener(scrollListener)
        binding.docList.setOnTouchListener(recyclerTouchListener)
        binding.docList.setOnTouchListener { _, event ->
            scaleGestureDetector.onTouchEvent(event)
            doubleTapGestureDetector.onTouchEvent(event)
            false
        }
        binding.thumbView.setOnTouchListener(thumbTouchListener)
    }

    /**
     * Shows the thumb right away, or fades it out: alpha goes to 0 over 800 ms after a 1000 ms
     * delay. The view stays VISIBLE, and a later show call cancels the pending fade.
     */
    private fun updateThumbVisibility(showThumb: Boolean) {
        val im = previewFile ?: return
        val previewsMessage = im.pages
        var pages = 1L

        if (previewsMessage != null) {
            pages = previewsMessage.getNumOfPreviewPages()
        }

        var shouldShow = showThumb
        if (showThumb && im.canBePreviewed) {
            if (binding.docList.childCount > 0) {
                // The request to show is dropped when the first child's item id is 0 and the last
                // child's is pages - 1.
                if (binding.docList.getChildItemId(binding.docList.getChildAt(0)) == 0L &&
                    binding.docList.getChildItemId(
                        binding.docList.getChildAt(binding.docList.childCount - 1)
                    ) == pages - 1) {
                    shouldShow = false
                }
            }
        }

        // Documents of one or two pages never show the thumb.
        if (shouldShow && pages <= 2) {
            shouldShow = false
        }

        if (!shouldShow) {
            if (binding.thumbView.visibility == View.VISIBLE) {
                binding.thumbView.animate()
                    .setDuration(800)
                    .alpha(0.0f)
                    .setStartDelay(1000)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            }
        } else {
            binding.thumbView.visibility = View.VISIBLE
            binding.thumbView.animate().cancel()
            binding.thumbView.alpha = 1.0f
        }
    }

    private fun hidePreview() {
        showUnsupportedFileInfo()
        binding.docList.visibility = View.GONE
    }

    /**
     * Straight-line distance between two points; it returns 0 when either point is null.
     */
    fun distance(start: PointF?, point: PointF?): Float {
        if (start == null || point == null) return 0.0f
        val x = start.x - point.x
        val y = start.y - point.y
        return Math.sqrt((x * x + y * y).toDouble()).toFloat()
    }

    inner class ScaleListener : ScaleGestureDetector.OnScaleGestureListener {
        private var previousSpan: Float = 1.0f
        private var startScale: Float = 1.0f

        override fun onScale(sgd: ScaleGestureDetector): Boolean {
            val currentSpan = sgd.currentSpan
            // Despite the name, this is the current finger span divided by the span at gesture
            // start, because previousSpan is only set in onScaleBegin. For example, a start scale
            // of 1.5 with the span going from 200 to 300 gives 2.25.
            val scrollRatio = currentSpan / previousSpan
            zoomState.scale = startScale * scrollRatio
            // Zooming follows the pinch focus point, so the content under the fingers stays in
            // place.
            zoomState.setCurrentOnScreenVertex(sgd.focusX, sgd.focusY)
            return true
        }

        override fun onScaleBegin(sgd: ScaleGestureDetector): Boolean {
            previousSpan = sgd.currentSpan
            val point = PointF(sgd.focusX, sgd.focusY)
            startScale = zoomState.scale
            zoomState.startZooming(point)
            return true
        }

        override fun onScaleEnd(sgd: ScaleGestureDetector) {
            zoomState.stopZooming()
            // A pinch that ends at or below 1.05x snaps back to exactly 1x, so later checks for
            // scale > 1 do not treat a barely zoomed list as zoomed.
            if (zoomState.scale <= 1.05f) {
                zoomState.scale = 1.0f
            }
        }
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Double tap toggles zoom: below 1.1x it animates to 2x, otherwise back to 1x.
            val scaleTo = if (zoomState.scale < 1.1f) 2.0f else 1.0f
            // The animator sets zoomState's scale property by name, so it needs the property's
            // setter to stay public under that name.
            val anim = ObjectAnimator.ofFloat(zoomState, "scale", scaleTo)
            anim.duration = 500
            anim.interpolator = DecelerateInterpolator()
            anim.addListener(ZoomAnimatorListener(this@DocPreviewFragment, e))
            anim.start()
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // When zoomed or mid-zoom, flings go to the default handler, which does nothing.
            if (zoomState.isZooming || zoomState.scale >= 1.1f) {
                return super.onFling(e1, e2, velocityX, velocityY)
            }
            // The velocity is negated because the detector reports finger direction, whereas
            // RecyclerView.fling takes the scroll direction. An upward swipe therefore scrolls
            // toward later pages.
            return binding.docList.fling(0, -velocityY.toInt())
        }

        /**
         * Brackets the double-tap animation with startZooming and stopZooming around the tap
         * point, so the zoom centres on where the user tapped.
         */
        inner class ZoomAnimatorListener : Animator.AnimatorListener {
            private val fragment: DocPreviewFragment
            private var e: MotionEvent

            constructor(fragment: DocPreviewFragment, e: MotionEvent) {
                this.fragment = fragment
                this.e = e
            }

            override fun onAnimationStart(animation: Animator) {
                fragment.zoomState.startZooming(PointF(e.x, e.y))
            }

            override fun onAnimationEnd(animation: Animator) {
                fragment.zoomState.stopZooming()
            }

            override fun onAnimationCancel(animation: Animator) {
                // A cancelled animation also ends zooming, so zoomState is never left in the
                // zooming state.
                fragment.zoomState.stopZooming()
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        }
    }

    inner class PreviewAdapter(private val previewFiles: List<PreviewModel>)
        : RecyclerView.Adapter<PreviewViewHolder>() {

        override fun getItemCount(): Int = previewFiles.size

        override fun onBindViewHolder(holder: PreviewViewHolder, position: Int) {
            val item = previewFiles[position]
            holder.bind(item)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreviewViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.full_screen_doc_preview_item, parent, false)
            return PreviewViewHolder(view)
        }
    }

    inner class PreviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val thumbImage: ImageView = itemView.findViewById(R.id.full_screen_doc_item)

        /**
         * Each page view takes its width and height from zoomState, which is why pages resize as
         * the zoom changes once they are rebound.
         */
        fun bind(model: PreviewModel) {
            PreviewImageLoader.load(model, thumbImage)
            thumbImage.layoutParams.width = zoomState.itemWidth
            thumbImage.layoutParams.height = zoomState.itemHeight
        }
    }
}
