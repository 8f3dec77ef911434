/*
 * Slides a target view vertically by its own natural height while fading a root view in step with
 * it. The animation lasts 300 ms and calls an optional callback when it ends.
 */
package com.cisco.jabber.im.chat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View

object ViewAnimationUtils {
    fun interface OnAnimationEndCallback {
        fun onAnimationFinished()
    }

    @JvmStatic
    private fun measureHeight(v: View): Int {
        measureView(v)
        return v.measuredHeight
    }

    @JvmStatic
    private fun measureView(v: View) {
        // UNSPECIFIED in both directions measures the view at its natural size, ignoring its
        // parent's limits.
        val widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        v.measure(widthSpec, heightSpec)
    }

    @JvmStatic
    fun slideAndFade(
        isIn: Boolean,
        rootView: View,
        target: View,
        callback: OnAnimationEndCallback?
    ) {
        val viewHeight = measureHeight(target)
        // Sliding in runs from -height to 0; sliding out runs from 0 to -height.
        val animation = ValueAnimator.ofFloat(
            (if (isIn) -viewHeight else 0).toFloat(), (if (!isIn) -viewHeight else 0).toFloat()
        )
        animation.setDuration(300)
            .setRepeatCount(0)

        animation.addUpdateListener { animation ->
            val animatedValue = animation.animatedValue as Float
            target.y = animatedValue
            // Alpha falls as the view moves away: with a height of 200 and y at -50, alpha is
            // 0.75.
            rootView.alpha = 1 - Math.abs(animatedValue) / viewHeight.toFloat()
        }
        animation.addListener (object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                callback?.onAnimationFinished()
            }
        })
        animation.start()
    }
}
