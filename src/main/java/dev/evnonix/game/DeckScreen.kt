/*
 * Stacks the gun view, the effect view, a lock overlay and a transparent touch surface at full
 * size, then lays the title, icon buttons, arrows, hint row and meter above them. describe() picks
 * which face shows and sets the labels. locked() or status()/gunStatus() then sets the bottom
 * line, and status() undoes what locked() changed, so the two can alternate. configureFrames
 * places every piece from the screen size, with separate proportions on the watch. On the watch,
 * onLayout then sizes whichever artwork is visible to fit between the icon row and the hint row.
 * Presses are only forwarded to the lambdas passed in.
 */
package dev.evnonix.game

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import dev.evnonix.game.DeckStyle.dp
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The shared shell for the two playing faces (gun and effect): a centred
 * name over the back · theme · settings icon buttons, side ‹ › arrows, the
 * hint line (a button while an exhibit is locked) and the magazine meter.
 */
internal class DeckScreen(
    context: Context,
    val watch: Boolean,
    back: () -> Unit,
    settings: () -> Unit,
    theme: () -> Unit,
    next: (Int) -> Unit,
) : PlayScreen(context) {
    /**
     * Both faces are added full size; describe() toggles which one is visible.
     */
    val gun = ExhibitView(context, watch)
    val effect = EffectView(context, watch)

    // Member lock drawn over an exhibit that can only be previewed.
    private val veil = object : View(context) {
        private val lock = MemberLock()

        init {
            // Hidden until locked() shows it; status() hides it again.
            visibility = GONE
        }

        override fun onDraw(canvas: Canvas) {
            // On the watch the lock centre sits at 52.5% of the height, the same offset
            // configureFrames gives the side arrows.
            lock.draw(
                canvas, width, height, width / 2f, height * if (watch) WatchArtwork.GUN_Y else .5f,
                context.dp(if (watch) 19 else 29).toFloat(),
            )
        }
    }
    /**
     * Added after the artwork and veil, so it draws above both and shows the press ripple and
     * spoken name for the exhibit; no click listener is set on it here.
     */
    val touchSurface = View(context)
    private val title = DeckStyle.label(context, if (watch) 15f else 24f).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    private val backIcon = DeckStyle.icon(context, "返回玩法首页", R.drawable.ic_deck_back, watch, back)
    private val settingsIcon = DeckStyle.icon(context, "设置", R.drawable.ic_home_settings, watch, settings)
    private val themeIcon = DeckStyle.icon(context, "切换主题", R.drawable.ic_home_scene, watch, theme)
    /**
     * The previous arrow passes -1 and the following arrow passes +1 to next, so the caller steps
     * through the list.
     */
    private val previous = DeckStyle.arrow(context, "上一款", watch, false) { next(-1) }
    private val following = DeckStyle.arrow(context, "下一款", watch, true) { next(1) }
    /**
     * Start-side icon on the hint, shown only while sound is off.
     */
    private val silent = context.getDrawable(R.drawable.ic_deck_muted)
    private val hint = DeckStyle.label(context, if (watch) 12f else 16f).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        compoundDrawablePadding = context.dp(5)
    }

    // Full-width row that centres the hint and takes the clicks while locked.
    private val notice = FrameLayout(context).apply {
        // -2 is WRAP_CONTENT, so the hint keeps its own size and is centred in the row.
        addView(hint, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
    }
    private val meter = MagazineMeter(context)

    init {
        setBackgroundColor(DeckStyle.ink)
        // Add order is z-order: the touch surface covers the veil, which covers the artwork; -1 is
        // MATCH_PARENT.
        listOf(gun, effect, veil, touchSurface).forEach {
            addView(it, FrameLayout.LayoutParams(-1, -1))
        }
        // The chrome is added last, so it sits above the touch surface and gets touches first.
        listOf(
            title,
            backIcon,
            themeIcon,
            settingsIcon,
            previous,
            following,
            notice,
            meter,
        ).forEach(::addView)
        touchSurface.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        touchSurface.isFocusable = true
        // The ripple has no content layer and a white mask, so the surface stays transparent and
        // only the ripple shows, clipped to its bounds.
        touchSurface.background = RippleDrawable(
            ColorStateList.valueOf(0x50ddddff),
            null,
            ColorDrawable(Color.WHITE),
        )
        // Screen readers announce hint changes without interrupting.
        hint.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }

    /**
     * Any mode other than GUN shows the effect face and hides the theme button.
     */
    fun describe(mode: PlayMode, name: String, theme: ExhibitTheme, soundOn: Boolean) {
        gun.visibility = if (mode == PlayMode.GUN) View.VISIBLE else View.GONE
        effect.visibility = if (mode == PlayMode.GUN) View.GONE else View.VISIBLE
        themeIcon.visibility = if (mode == PlayMode.GUN) View.VISIBLE else View.GONE
        themeIcon.contentDescription = "切换主题，当前为${theme.title}"
        // The same arrows browse guns and effects; say which.
        previous.contentDescription = if (mode == PlayMode.GUN) "上一款" else "上一段音效"
        following.contentDescription = if (mode == PlayMode.GUN) "下一款" else "下一段音效"
        title.text = name
        hint.setTextColor(if (mode == PlayMode.GUN) DeckStyle.gold else DeckStyle.lavender)
        // status() later reads this start slot to decide whether to announce muting, so describe()
        // should run before status() for the words to match the icon.
        hint.setCompoundDrawablesRelativeWithIntrinsicBounds(if (soundOn) null else silent, null, null, null)
        touchSurface.contentDescription = "$name，点按播放"
    }

    /** An exhibit outside the trial: fully visible, playable only for members. */
    fun locked(name: String, exhausted: Boolean, open: () -> Unit) {
        veil.visibility = View.VISIBLE
        val cta = if (watch) "绑定手表" else "解锁 · ¥5.90"
        touchSurface.contentDescription = "$name，仅预览，打开会员中心"
        meter.visibility = View.GONE
        // Clearing the mute icon here means a later status() omits the muted prefix until
        // describe() sets the icon again.
        hint.setCompoundDrawables(null, null, null, null)
        hint.text = if (exhausted) "试玩结束 · $cta" else cta
        hint.contentDescription = "${if (exhausted) "试玩已用完，" else "会员预览，"}$cta"
        // The hint becomes a button that opens the membership page.
        val horizontal = context.dp(if (watch) 9 else 18)
        val vertical = context.dp(if (watch) 4 else 9)
        hint.background = DeckStyle.ripple(context, radius = 22)
        // Lets the hint's ripple follow presses on the whole notice row.
        hint.isDuplicateParentStateEnabled = true
        hint.setPadding(horizontal, vertical, horizontal, vertical)
        notice.isFocusable = true
        // Setting a listener makes notice clickable, which is the flag status() checks before
        // undoing this styling.
        notice.setOnClickListener { open() }
    }

    fun status(text: String) {
        veil.visibility = View.GONE
        // Undo the button styling left behind by locked().
        if (notice.isClickable) {
            notice.setOnClickListener(null)
            notice.isClickable = false
            notice.isFocusable = false
            hint.background = null
            hint.isDuplicateParentStateEnabled = false
            hint.setPadding(0, 0, 0, 0)
        }
        meter.visibility = View.GONE
        hint.text = text
        // The mute icon alone is invisible to screen readers; say it.
        hint.contentDescription = if (hint.compoundDrawablesRelative[0] != null) "声音已关闭，$text" else null
    }

    fun gunStatus(text: String, remaining: Int, capacity: Int, trial: Int?) {
        // A null trial means no trial count; for example, text "X" with trial 3 becomes "X  ·  试玩
        // 3". status() runs before the meter update.
        status(if (trial != null) "$text  ·  试玩 $trial" else text)
        meter.update(remaining, capacity)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (!watch) return
        // On the watch the artwork is sized to fit between the corner chrome
        // and the top of the hint line, in the deck's own px.
        val horizontal = context.dp(12)
        // Horizontal position 12dp right of the back icon's centre, used as the side margin for
        // effect artwork.
        val edge = backIcon.left + backIcon.width / 2 + horizontal
        val safeBottom = backIcon.top + backIcon.height / 2 + horizontal
        // hint.top is relative to notice, so notice.top is added to get the hint's top in this
        // view's coordinates.
        val hintTop = notice.top + hint.top
        // Only the visible face is resized.
        if (gun.visibility == View.VISIBLE) {
            gun.watchHeight = WatchArtwork.gunHeight(height.toFloat(), safeBottom, hintTop, context.dp(WatchArtwork.GAP_DP))
        } else {
            effect.watchSize =
                WatchArtwork.effectSize(
                    width.toFloat(), height.toFloat(), resources.displayMetrics.density,
                    title.bottom, hintTop, edge, safeBottom,
                )
        }
    }

    override fun configureFrames(w: Int, h: Int) {
        val control = context.dp(48)
        // On the watch, this is half the width left after three controls, capped at 10% of the
        // width. For example, with w=400 at density 2, control is 96, (400−288)/2=56, and the cap
        // is 40, so 40 is used.
        val horizontal = if (watch) ((w - control * 3) / 2).coerceIn(0, (w * .1f).roundToInt()) else context.dp(16)
        // On the watch the icon row is centred at 23.5% of the height.
        val top = if (watch) (h * .235f).roundToInt() - control / 2 else context.dp(12)
        title.frame((w * if (watch) .57f else .54f).roundToInt(), -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, if (watch) (h * .064f).roundToInt() else context.dp(16))
        backIcon.frame(control, control, Gravity.TOP or Gravity.LEFT, horizontal, top)
        // On phones the theme button sits just left of settings: one control width plus 6dp
        // further in from the right edge.
        themeIcon.frame(control, control, Gravity.TOP or if (watch) Gravity.CENTER_HORIZONTAL else Gravity.RIGHT, if (watch) 0 else horizontal + control + context.dp(6), top)
        settingsIcon.frame(control, control, Gravity.TOP or Gravity.RIGHT, horizontal, top)
        // Side arrows, vertically centred at the screen edges.
        arrayOf(previous to Gravity.LEFT, following to Gravity.RIGHT).forEach { (view, edge) ->
            view.frame(control, control, edge or Gravity.CENTER_VERTICAL, if (watch) 0 else horizontal)
            if (watch) {
                // The 18dp right padding pushes the glyph left; because the following arrow is
                // mirrored, its glyph moves right, so both glyphs lean toward their screen edges.
                view.setPadding(0, 0, control - context.dp(WatchArtwork.ARROW_CENTER_DP) * 2, 0)
            }
            // On the watch, shifted by the same fraction the lock sits below centre.
            view.translationY = if (watch) h * (WatchArtwork.GUN_Y - .5f) else 0f
        }
        // The hint row is centred at 82.3% of the height on the watch and 90% on phones; the meter
        // is placed from the same line.
        val bottom = (h * if (watch) .823f else .9f).roundToInt()
        // On the watch the row is fixed at 68% of the width, so long hints ellipsize; on phones it
        // wraps its content.
        notice.frame(if (watch) (w * .68f).roundToInt() else -2, control, Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, bottom - control / 2)
        // For example, on a phone at density 2 with w=720, min(224, 259) gives 224px; the meter
        // sits 16dp below the hint row's centre.
        val meterWidth = min(context.dp(if (watch) 65 else 112), (w * .36f).roundToInt())
        meter.frame(meterWidth, context.dp(3), Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, bottom + context.dp(if (watch) 12 else 16))
    }
}
