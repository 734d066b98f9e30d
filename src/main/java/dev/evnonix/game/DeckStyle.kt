/*
 * Holds the shell's colours as ARGB ints, a dp-to-pixel extension, and factories that each return
 * a newly configured view or drawable. icon() builds on ripple(), which wraps a surface(), and
 * arrow() builds on icon(), so the look of every button comes from these few functions.
 */
package dev.evnonix.game

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import kotlin.math.roundToInt

/** The shell's small design dictionary: palette tones, dp conversion,
 * labels, panel surfaces and the icon buttons. */
internal object DeckStyle {
    /**
     * Background of the deck screen; gold and lavender colour the hint in gun and effect mode.
     */
    const val ink = 0xff100e1c.toInt()
    const val panel = 0xff211b32.toInt()
    const val muted = 0xffded5e9.toInt()
    const val gold = 0xfff4dfae.toInt()
    const val lavender = 0xffd3bdff.toInt()

    /**
     * Rounds to the nearest pixel: at density 2.75, 12dp gives 33px.
     */
    fun Context.dp(value: Number) = (value.toFloat() * resources.displayMetrics.density).roundToInt()
    @JvmName("dpOf") fun dp(context: Context, value: Number) = context.dp(value)

    /** Centred sans-serif label with a soft drop shadow. */
    fun label(context: Context, size: Float, color: Int = Color.WHITE, bold: Boolean = true) =
        TextView(context).apply {
            textSize = size
            setTextColor(color)
            setTypeface(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
            includeFontPadding = false
            gravity = Gravity.CENTER
            // The shadow radius is one dp, offset 1px downward.
            setShadowLayer(context.resources.displayMetrics.density, 0f, 1f, 0x990b0615.toInt())
        }

    fun surface(context: Context, color: Int = 0xcc1b132a.toInt(), radius: Int = 12, border: Int = 0x33ffffff) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = context.dp(radius).toFloat()
            setStroke(context.dp(1), border)
        }

    /** A surface that answers a press. */
    fun ripple(context: Context, color: Int = 0xcc1b132a.toInt(), radius: Int = 12) =
        RippleDrawable(ColorStateList.valueOf(0x52ddd0ff), surface(context, color, radius), null)

    /** Icon button: a ripple surface on phones, bare on the watch. */
    fun icon(context: Context, name: String, resource: Int, watch: Boolean, click: () -> Unit) =
        ImageButton(context).apply {
            contentDescription = name
            // No press elevation animation.
            stateListAnimator = null
            setImageResource(resource)
            scaleType = ImageView.ScaleType.CENTER
            setPadding(0, 0, 0, 0)
            // The watch gets no background, so only the glyph shows.
            background = if (watch) null else ripple(context)
            setOnClickListener { click() }
        }

    /**
     * Both arrows use the previous glyph.
     */
    fun arrow(context: Context, name: String, watch: Boolean, next: Boolean = false, click: () -> Unit) =
        icon(context, name, R.drawable.ic_browse_previous, watch, click).also {
            // Phones get a rounder ripple; the "next" arrow is the mirrored "previous" glyph.
            if (!watch) it.background = ripple(context, radius = 24)
            if (next) it.scaleX = -1f
        }
}
