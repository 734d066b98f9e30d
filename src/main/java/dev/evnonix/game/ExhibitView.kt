/*
 * Draws a cover-scaled background with a scrim, then the exhibit's art centered and flipped
 * horizontally by muzzleDirection. flash() stamps the time and starts a 160 ms animation: the art
 * recoils and a fan of colored rays bursts from the muzzle point, and frames are posted until the
 * animation ends. show(), clearEffect() and the muzzleDirection setter cancel a running flash by
 * resetting that timestamp. Nothing of the exhibit appears until backgroundArt, the model and its
 * bitmap are all set.
 */
package dev.evnonix.game

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import dev.evnonix.game.motion.MuzzleDirection
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

internal class ExhibitView(context: Context, private val watch: Boolean) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val rect = RectF()
    private var scrim: LinearGradient? = null
    private var item: Exhibit? = null
    private var image: Bitmap? = null
    /**
     * With -1000 the pulse is at least (0 + 1000) / 160 = 6.25, well past 1, so no flash is drawn.
     */
    private var flashTime = -1000L

    /**
     * A running flash is cancelled on a turn, since its burst would otherwise be drawn facing the
     * old way.
     */
    var muzzleDirection = MuzzleDirection.LEFT
        set(value) {
            field = value
            clearEffect()
        }
    var backgroundArt: Bitmap? = null
        set(value) { field = value; invalidate() }
    internal var watchHeight = 0f
        set(value) { if (field != value) { field = value; invalidate() } }

    /**
     * The bitmap may be null, in which case onDraw draws only the background.
     */
    fun show(model: Exhibit, bitmap: Bitmap?) {
        item = model
        image = bitmap
        clearEffect()
    }

    fun clearEffect() {
        flashTime = -1000L
        invalidate()
    }

    fun flash() {
        flashTime = SystemClock.uptimeMillis()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The gradient is tinted at the top and bottom with a clear band between 39% and 64% of
        // the height, so it must follow the height.
        scrim = if (h <= 0) null else LinearGradient(
            0f, 0f, 0f, h.toFloat(),
            intArrayOf(0xC6110C1C.toInt(), 0x00000000, 0x00000000, 0xE8130D1E.toInt()),
            floatArrayOf(0f, 0.39f, 0.64f, 1f),
            Shader.TileMode.CLAMP,
        )
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        backgroundArt?.let {
            // This is a center crop. A 1000x1000 image in a 400x800 view gets scale 0.8 and the
            // rect (-200, 0, 600, 800), so the sides are cut.
            val scale = max(w / it.width, h / it.height)
            val x = (w - it.width * scale) / 2f
            val y = (h - it.height * scale) / 2f
            rect.set(x, y, w - x, h - y)
            paint.color = Color.WHITE
            c.drawBitmap(it, null, rect, paint)
            scrim?.let { shader ->
                paint.shader = shader
                c.drawRect(0f, 0f, w, h, paint)
                paint.shader = null
            }
            // The exhibit is only drawn once a background is present
            val gun = item ?: return
            val bitmap = image ?: return
            val cy = h * if (watch) WatchArtwork.GUN_Y else 0.5f
            val save = c.save()
            // The scale pivots on the view center, so the recoil offset and the burst are mirrored
            // together with the art.
            c.scale(muzzleDirection.artScaleX, 1f, w / 2f, cy)
            drawExhibit(c, gun, bitmap, w, h, cy)
            c.restoreToCount(save)
        }
    }

    private fun drawExhibit(c: Canvas, gun: Exhibit, art: Bitmap, w: Float, h: Float, centerY: Float) {
        val density = resources.displayMetrics.density
        // On a phone with w = 1080 and density 3, min(918, 720) = 720 is multiplied by the
        // exhibit's scale and then raised to at least 216.
        val base = if (watch) WatchArtwork.gunWidth(w, density, gun.scale) else minOf(w * 0.85f, w - 120f * density) * gun.scale
        val width = base.coerceAtLeast(w * 0.2f)
        // The smaller ratio fits the art inside both the target width and the height limit without
        // distortion.
        val scale = minOf(width / art.width, (if (watch) watchHeight else h * 0.66f) / art.height)
        // The pulse runs from 0 at flash time to 1 after 160 ms; only that window counts as
        // active.
        val pulse = (SystemClock.uptimeMillis() - flashTime) / 160f
        val active = pulse in 0f..1f
        // The recoil peaks at 80 ms at 0.8% of the width, e.g. 8 px for w = 1000, pushing the art
        // toward negative x.
        val recoil = if (active) sin(pulse * PI).toFloat() * w * WatchArtwork.KICK else 0f
        val x = (w - art.width * scale) / 2f - recoil
        val y = centerY - art.height * scale / 2f
        rect.set(x, y, x + art.width * scale, y + art.height * scale)
        c.drawBitmap(art, null, rect, paint)
        if (active) {
            val look = gun.look
            // The burst shrinks linearly to zero as the pulse reaches 1. The look must contain
            // reach, points, spread and hue, since JSONObject getters throw on missing keys.
            var burst = minOf(w * 0.13f, rect.width() * 0.21f) * look.getDouble("reach").toFloat() * (1f - pulse)
            val points = look.getInt("points")
            // gun.x and gun.y are fractions of the drawn art's rect, which places the muzzle point
            // wherever the art was scaled.
            val ox = rect.left + rect.width() * gun.x
            val oy = rect.top + rect.height() * gun.y
            if (watch) {
                // On a watch the burst is capped by the room to the right edge, less 22 dp, and
                // the muzzle's distance from the center line, less 10 dp. The clip is undone by
                // restoreToCount in onDraw.
                val vertical = (abs(oy - centerY) - 10f * density).coerceAtLeast(0f)
                val horizontal = (w - 22f * density - ox).coerceAtLeast(0f)
                burst = minOf(burst, hypot(horizontal, vertical))
                c.clipRect(0f, centerY - watchHeight / 2f, w, centerY + watchHeight / 2f)
            }
            val drawSave = c.save()
            c.translate(ox, oy)
            c.rotate(gun.tilt)
            for (i in 0 until points) {
                // The rays fan symmetrically around the tilted axis. With 5 points and spread 0.5
                // the outer rays sit at ±0.575 rad.
                val angle = (i.toFloat() / (points - 1) - 0.5f) * look.getDouble("spread") * 2.3
                // Even-indexed rays are 80% as long, which makes the fan alternate.
                val length = burst * if (i % 2 == 0) 0.8f else 1f
                // Each ray is a thin triangle whose base spans ±7.5% of the burst at the muzzle.
                val path = Path().apply {
                    moveTo(0f, -burst * 0.075f)
                    lineTo((cos(angle) * length).toFloat(), (sin(angle) * length).toFloat())
                    lineTo(0f, burst * 0.075f)
                    close()
                }
                // The alpha falls from 230 to 0 over the pulse, while the hue comes from the look.
                paint.color = Color.HSVToColor((230f * (1f - pulse)).toInt(), floatArrayOf(look.getDouble("hue").toFloat(), 0.8f, 1f))
                c.drawPath(path, paint)
            }
            paint.color = Color.rgb(255, 244, 195)
            c.drawOval(0f, -burst * 0.045f, burst * 0.45f, burst * 0.045f, paint)
            c.restoreToCount(drawSave)
            // Frames are requested only while active, so redraws stop once 160 ms have passed.
            postInvalidateOnAnimation()
        }
    }
}
