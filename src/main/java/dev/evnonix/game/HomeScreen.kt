/*
 * Builds the mode-picking home screen: a logo, a settings icon and two mode cards whose taps call
 * `choose` with `PlayMode.GUN` or `PlayMode.EFFECT`. On a watch the cards stack vertically, a
 * clock is added and the heading is left out; otherwise the cards sit side by side under the
 * heading. The constructor adds the views once, `configureFrames` places them from the screen's
 * width and height, and `setLocks` and `showArtwork` pass lock state and bitmaps on to the cards.
 */
package dev.evnonix.game

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import kotlin.math.max
import kotlin.math.roundToInt

class HomeScreen(
    context: Context,
    private val watch: Boolean,
    choose: (PlayMode) -> Unit,
    settings: () -> Unit,
) : PlayScreen(context) {
    private val logo = DeckStyle.label(context, if (watch) 17f else 22f).apply {
        text = "piupiupiu"
        val icon = context.getDrawable(R.mipmap.ic_launcher)?.mutate()
        // The icon is square, 25dp on a watch and 34dp otherwise, and sits before the text.
        icon?.setBounds(0, 0, DeckStyle.dp(context, if (watch) 25 else 34), DeckStyle.dp(context, if (watch) 25 else 34))
        setCompoundDrawablesRelative(icon, null, null, null)
        compoundDrawablePadding = DeckStyle.dp(context, 7)
    }
    /**
     * Only a watch shows a clock, so this is null on other devices.
     */
    private val clock = if (watch) timeLabel(context) else null
    private val settingsIcon = DeckStyle.icon(context, "设置", R.drawable.ic_home_settings, watch, settings)
    private val heading = DeckStyle.label(context, 30f).apply {
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        text = "选一种玩法"
    }
    private val cards = LinearLayout(context).apply { orientation = if (watch) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL }
    private val gun = ModeCard(context, watch, true) { choose(PlayMode.GUN) }
    private val effect = ModeCard(context, watch, false) { choose(PlayMode.EFFECT) }

    init {
        background = GradientDrawable(
            GradientDrawable.Orientation.TR_BL,
            intArrayOf(0xFF2E2245.toInt(), DeckStyle.ink)
        )
        // `listOfNotNull` drops the null clock on non-watch devices and the null placeholder that
        // stands for the heading on a watch, so the heading view is created but never added there.
        listOfNotNull(logo, clock, settingsIcon, if (watch) null else heading, cards).forEach { addView(it) }
        val gap = DeckStyle.dp(context, if (watch) 7 else 14)
        // Cards share the free space along the layout's orientation; only the second one is offset by the gap.
        val (width, height) = if (watch) ViewGroup.LayoutParams.MATCH_PARENT to 0 else 0 to ViewGroup.LayoutParams.MATCH_PARENT
        cards.addView(gun, LinearLayout.LayoutParams(width, height, 1f))
        cards.addView(effect, LinearLayout.LayoutParams(width, height, 1f).apply { if (watch) topMargin = gap else marginStart = gap })
    }

    fun setLocks(gunLocked: Boolean, effectLocked: Boolean) {
        gun.setLocked(gunLocked)
        effect.setLocked(effectLocked)
    }

    /**
     * Only the gun card gets a room image along with its own; the effect card gets the orb alone.
     * Both cards are then invalidated to redraw.
     */
    fun showArtwork(room: Bitmap?, toy: Bitmap?, orb: Bitmap?) {
        gun.setRoom(room)
        gun.setImage(toy)
        effect.setImage(orb)
        gun.invalidate()
        effect.invalidate()
    }

    override fun configureFrames(w: Int, h: Int) {
        // Side margin is a fraction of width, for example 48px on a 400px watch and 40px on a
        // 1000px phone.
        val side = (w * if (watch) 0.12f else 0.04f).roundToInt()
        val button = DeckStyle.dp(context, 48)
        val top = if (watch) (h * .105f).roundToInt() else DeckStyle.dp(context, 16)
        clock?.let { frame(it, -2, -2, Gravity.CENTER_HORIZONTAL or Gravity.TOP, margin = DeckStyle.dp(context, 8)) }
        frame(logo, -2, button, (if (watch) Gravity.CENTER_HORIZONTAL else Gravity.LEFT) or Gravity.TOP, side, top)
        // On a watch the centred logo is shifted 13dp to the left.
        if (watch) logo.translationX = -DeckStyle.dp(context, 13).toFloat()
        frame(settingsIcon, button, button, Gravity.RIGHT or Gravity.TOP, side, top)
        if (!watch) frame(heading, -2, DeckStyle.dp(context, 44), Gravity.LEFT or Gravity.TOP, side, top + button)
        // On a watch the cards start at 35% of the height but never above the logo row plus 3dp;
        // at density 1 with h=400, that is max(140, 42+48+3) = 140.
        val cardTop = if (watch) max((h * 0.35f).roundToInt(), top + button + DeckStyle.dp(context, 3)) else top + button + DeckStyle.dp(context, 50)
        // The space kept free below the cards, 18% of the height on a watch (72px at h=400).
        val reserve = if (watch) (h * 0.18f).roundToInt() else DeckStyle.dp(context, 18)
        val minHeight = if (watch) button * 2 + DeckStyle.dp(context, 7) else DeckStyle.dp(context, 72)
        // Card height is what is left between cardTop and the bottom reserve, never below the
        // minimum; with the numbers above that is 400-140-72 = 188, above the 103px floor.
        frame(cards, w - side * 2, (h - cardTop - reserve).coerceAtLeast(minHeight), Gravity.CENTER_HORIZONTAL or Gravity.TOP, margin = cardTop)
    }
}
