/*
 * Renders one sound effect: a glow in the effect's color filling the view, the effect's artwork
 * centered, and an inner and an outer ring colored by the EffectFeedback state. show() records the
 * effect, the state and whether to animate. A change of state restarts the pulse clock, and while
 * the state is PLAYING with motion on, onDraw keeps scheduling frames so the outer ring pulses.
 * The glow gradient is cached and rebuilt only when the effect or the view size changes.
 */
package dev.evnonix.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import kotlin.math.sin

internal class EffectView(context: Context, private val watch: Boolean) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val destination = RectF()
    private var glow: RadialGradient? = null
    /**
     * Uptime when the feedback state last changed, used as the zero point of the pulse phase.
     */
    private var startedAt = 0L
    private var effect = SoundEffect.STAR
    private var feedback = EffectFeedback.READY
    private var animated = false
    var artwork: EffectArtwork? = null
        set(value) { field = value; invalidate() }
    internal var watchSize = 0f
        set(value) { if (field != value) { field = value; invalidate() } }

    fun show(item: SoundEffect, state: EffectFeedback, motion: Boolean) {
        // Only a real state change resets the clock, so repeated calls with the same state do not
        // restart the pulse.
        if (feedback != state) startedAt = SystemClock.uptimeMillis()
        // The glow depends on effect.color, so it is rebuilt only when the effect itself changes.
        if (effect != item) { effect = item; updateGlow() }
        feedback = state
        animated = motion
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { super.onSizeChanged(w, h, oldw, oldh); updateGlow() }

    private fun updateGlow() {
        // Before layout there is no size; onSizeChanged builds the gradient later.
        if (width == 0 || height == 0) return
        val centerY = height * if (watch) WatchArtwork.EFFECT_Y else 0.5f
        // The radius is 61% of the width. The center keeps the effect's RGB with a fixed alpha and
        // blends to a fixed opaque color; CLAMP fills everything beyond the radius with the edge
        // color.
        glow = RadialGradient(
            width / 2f,
            centerY,
            width * 0.61f,
            (effect.color and 0xFFFFFF) or 0x3D000000,
            DeckStyle.ink,
            Shader.TileMode.CLAMP,
        )
    }

    override fun onDraw(canvas: Canvas) {
        if (width == 0 || height == 0) return
        val w = width.toFloat()
        val h = height.toFloat()
        val cx = w / 2f
        val cy = h * if (watch) WatchArtwork.EFFECT_Y else 0.5f
        // On a phone, a 1080x600 view gives min(356.4, 360) = 356.4 for the artwork square and a
        // ring radius of 160.4.
        val size = if (watch) watchSize else minOf(w * 0.33f, h * 0.6f)
        val radius = size * WatchArtwork.RING

        // The paint is opaque white so the gradient's own alpha is not reduced by the paint.
        paint.color = Color.WHITE
        paint.shader = glow
        canvas.drawRect(0f, 0f, w, h, paint)
        paint.shader = null

        artwork?.let {
            val half = size / 2f
            destination.set(cx - half, cy - half, cx + half, cy + half)
            canvas.drawBitmap(it[effect], null, destination, paint)
        }

        // The phase is sin(elapsed ms × 0.008), which repeats about every 785 ms. This moves the
        // outer ring between 1.02 and 1.18 times the radius.
        val pulse = if (animated && feedback == EffectFeedback.PLAYING) sin((SystemClock.uptimeMillis() - startedAt) * 0.008).toFloat() else 0f
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = DeckStyle.dp(context, 1).toFloat()
        paint.color = when (feedback) {
            EffectFeedback.READY -> (effect.color and 0xFFFFFF) or 0x5E000000
            EffectFeedback.CHARGING -> DeckStyle.gold
            EffectFeedback.PLAYING -> effect.color
        }
        canvas.drawCircle(cx, cy, radius, paint)
        // Setting alpha after the color overrides the alpha chosen above, so only the outer ring
        // is faded.
        paint.alpha = if (feedback == EffectFeedback.READY) 38 else 105
        canvas.drawCircle(cx, cy, radius * (WatchArtwork.OUTER + pulse * WatchArtwork.PULSE), paint)
        // The paint is shared with the next frame's fill and bitmap draws, so the style and the
        // alpha are restored here.
        paint.style = Paint.Style.FILL
        paint.alpha = 255
        if (animated && feedback == EffectFeedback.PLAYING) postInvalidateOnAnimation()
    }
}
