/*
 * Draws the rounds left as pill-shaped segments over faint tracks. `update` stores the counts,
 * sets spoken text, shows the view and requests a redraw.
 */
package dev.evnonix.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

internal class MagazineMeter(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var left = 0
    /**
     * Starts at 1 so drawing before the first update does not divide by zero.
     */
    private var total = 1

    fun update(remaining: Int, capacity: Int) {
        visibility = VISIBLE
        left = remaining
        total = capacity
        contentDescription = "弹匣剩余 $remaining / $capacity"
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val radius = height.toFloat()
        val gap = DeckStyle.dp(context, 2).toFloat()
        // One segment per round when they fit, otherwise a single bar.
        val count = if (width >= total * (radius + gap)) total else 1
        // Adding gap to width makes the last segment end exactly at the right edge, since each
        // segment spans module minus gap.
        val module = (width + gap) / count
        repeat(count) { index ->
            val left = index * module
            paint.color = 0x60FFFFFF
            canvas.drawRoundRect(left, 0f, left + module - gap, height.toFloat(), radius / 2, radius / 2, paint)
            // Fill fraction of this segment. With 3 of 5 rounds, segments 0–2 are full and 3–4
            // empty; as a single bar, 3 of 5 fills 0.6.
            val amount = (this.left * count.toFloat() / total - index).coerceIn(0f, 1f)
            if (amount > 0f) {
                paint.color = DeckStyle.gold
                canvas.drawRoundRect(left, 0f, left + (module - gap) * amount, height.toFloat(), radius / 2, radius / 2, paint)
            }
        }
    }
}
