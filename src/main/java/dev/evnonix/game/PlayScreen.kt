/*
 * The FrameLayout base of the home screen and the deck: configureFrames places the children from
 * the screen's size whenever that size changes, through the frame helpers, which give a child its
 * size, gravity, side margins and top margin.
 */
package dev.evnonix.game

import android.content.Context
import android.view.View
import android.widget.FrameLayout

abstract class PlayScreen(context: Context) : FrameLayout(context) {
    private var placedWidth = -1
    private var placedHeight = -1

    abstract fun configureFrames(w: Int, h: Int)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // Placed before the children are measured, so the new frames count in this pass.
        if (w != placedWidth || h != placedHeight) {
            placedWidth = w
            placedHeight = h
            configureFrames(w, h)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun View.frame(w: Int, h: Int, gravity: Int, side: Int = 0, margin: Int = 0) {
        layoutParams = LayoutParams(w, h, gravity).apply {
            leftMargin = side
            rightMargin = side
            topMargin = margin
        }
    }

    @JvmName("place") fun frame(view: View, w: Int, h: Int, gravity: Int, side: Int = 0, margin: Int = 0) = view.frame(w, h, gravity, side, margin)
}
