/*
 * Computes how large the gun and effect artwork can be drawn so they fit between the toolbar,
 * footer, icon and screen edges.
 */
package dev.evnonix.game

import kotlin.math.hypot

/** Layout sizes for the gun and effect artwork on the watch screen. */
object WatchArtwork {
    const val GUN_Y = 0.525f
    const val ARROW_CENTER_DP = 15
    const val ARROW_HALF_DP = 5
    const val GAP_DP = 4
    const val KICK = 0.008f
    const val PULSE = 0.08f
    const val RING = 0.45f

    /**
     * Takes off a 24 dp margin plus the kick travel on each side, then scales between 78% and
     * 100%; width 400, density 2, scale 0 gives 297.6 × 0.78 ≈ 232.1.
     */
    fun gunWidth(width: Float, density: Float, scale: Float) =
        (width - 2 * (24f * density + KICK * width)).coerceAtLeast(0f) *
            (scale.coerceIn(0f, 1f) * 0.22f + 0.78f)

    /**
     * Twice the smaller gap above or below the gun centre, so the gun stays centred at GUN_Y
     * without crossing the toolbar or footer.
     */
    fun gunHeight(height: Float, toolbarBottom: Int, footerTop: Int, gap: Int) =
        2 * (minOf(height * GUN_Y - toolbarBottom, footerTop - height * GUN_Y) - gap)
            .coerceAtLeast(0f)

    fun effectSize(
        width: Float,
        height: Float,
        density: Float,
        titleBottom: Int,
        footerTop: Int,
        iconRight: Int,
        iconBottom: Int,
    ): Float {
        val centerX = width / 2f
        val centerY = height * EFFECT_Y
        val iconX = (centerX - iconRight).coerceAtLeast(0f)
        val iconY = (centerY - iconBottom).coerceAtLeast(0f)
        // The nearest of title, footer, icon corner or a 20 dp side margin, less 4.5 dp, limits
        // the radius.
        val limit = minOf(
            centerY - titleBottom,
            footerTop - centerY,
            hypot(iconX, iconY),
            centerX - 20f * density,
        ) - 8f * 0.5625f * density
        // Dividing by 0.531 turns the allowed radius into the full artwork size.
        return limit.coerceAtLeast(0f) / 0.531f
    }

    const val OUTER = 1.1f
    const val EFFECT_Y = 0.48f
}
