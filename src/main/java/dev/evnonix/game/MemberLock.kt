/*
 * Draws a locked overlay onto a caller's canvas. It dims the whole canvas, scatters faint dust
 * points, then draws a padlock badge at (x, y), scaled from a 24-unit design radius to radius.
 * Dust positions are cached and rebuilt only when the canvas size changes.
 */
package dev.evnonix.game

import android.graphics.Canvas
import android.graphics.Paint
import kotlin.random.Random

class MemberLock {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var width = 0
    private var height = 0
    /**
     * The dust points are stored as interleaved x,y pairs in the form drawPoints expects.
     */
    private var dust = FloatArray(0)

    fun draw(canvas: Canvas, w: Int, h: Int, x: Float, y: Float, radius: Float) {
        canvas.drawColor(0x991c1c24.toInt())
        if (w != width || h != height) {
            width = w; height = h
            // Fixed seed keeps the dust pattern stable for a given size.
            val random = Random(17)
            // The dust density follows area over radius squared, clamped to 64–3000 points. For
            // 1080 by 1920 with radius 120 that gives 144 × 14 = 2016 points; with radius 60 it
            // would be 8064, clamped to 3000.
            val count = (w * h / (radius * radius) * 14f).toInt().coerceIn(64, 3000)
            dust = FloatArray(count * 2) { if (it % 2 == 0) random.nextFloat() * w else random.nextFloat() * h }
        }
        paint.color = 0x30fff4e4
        paint.strokeWidth = radius * .035f
        canvas.drawPoints(dust, paint)
        // Badge coordinates are designed for a radius of 24, so scale maps that design onto the
        // requested radius.
        val scale = radius / 24f
        val saved = canvas.save(); canvas.translate(x, y); canvas.scale(scale, scale)
        paint.color = 0xe916161c.toInt(); canvas.drawCircle(0f, 0f, 24f, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1f; paint.color = 0x99f8d49b.toInt()
        canvas.drawCircle(0f, 0f, 23.5f, paint)
        paint.color = 0xfff8d49b.toInt(); paint.strokeWidth = 2.6f
        // The shackle is stroked, with its lower end hidden behind the filled body drawn next.
        canvas.drawRoundRect(-6f, -12f, 6f, 4f, 6f, 6f, paint)
        paint.style = Paint.Style.FILL
        canvas.drawRoundRect(-10f, -3f, 10f, 11f, 3f, 3f, paint)
        paint.color = 0xff38240f.toInt(); canvas.drawCircle(0f, 3f, 2.2f, paint)
        canvas.drawRoundRect(-1f, 3f, 1f, 8f, 1f, 1f, paint)
        canvas.restoreToCount(saved)
    }
}
