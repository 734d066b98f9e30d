/*
 * Runs a full-screen settings overlay for the game activity as a small page stack driven by the
 * nullable page field: null hides the panel, and any other value shows that page. Every navigation
 * step sets page and calls render, which discards all child views and rebuilds the header and a
 * scrolling body for the current page. The settings page's scroll offset is captured before
 * leaving or re-rendering it and re-applied after layout, so returning from a sub-page keeps the
 * reader's place. The host is told through onPanelChanged when the panel opens or closes, and the
 * page name survives recreation through save and restore.
 */
package dev.evnonix.game

import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import dev.evnonix.game.membership.MembershipPanel
import dev.evnonix.game.motion.MuzzleDirection

/**
 * The watch flag switches sizes, paddings and layout choices to a compact single-column form.
 */
class SettingsPanel(private val host: GameActivity, private val watch: Boolean) : FrameLayout(host) {
    private enum class Page { SETTINGS, WRIST, GUIDE, MEMBER, UNLOCK, DEBUG }
    private val style = PanelStyle(host, watch)
    /**
     * Current page; null means the panel is closed and hidden, which is exactly what isOpen
     * reports.
     */
    private var page: Page? = null
    private var viewport: ScrollView? = null
    /**
     * Scroll offset of the settings page, recorded when leaving or re-rendering it so render can
     * restore it; open() resets it to 0 for a fresh visit.
     */
    private var settingsScroll = 0
    val isOpen: Boolean get() = page != null

    init {
        background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFF201C1A.toInt(), 0xFF0E0F13.toInt(), 0xFF101116.toInt()))
        // Starts hidden; render makes the panel visible once a page is set.
        visibility = View.GONE
        // Clickable so touches on empty areas of the overlay are consumed here instead of reaching
        // the game views beneath.
        isClickable = true
    }

    private fun dp(value: Int) = DeckStyle.dp(host, value)

    fun open() {
        if (isOpen) return
        settingsScroll = 0; page = Page.SETTINGS; render(); host.onPanelChanged()
    }

    /**
     * Opens straight into the unlock variant of the membership page, whose back action closes the
     * panel instead of returning to settings.
     */
    fun membership() {
        if (isOpen) return
        open(Page.UNLOCK); host.onPanelChanged()
    }

    /**
     * Callback handed to MembershipPanel: closes the whole panel once membership is activated,
     * notifies the host, and confirms with a toast.
     */
    private fun unlocked() {
        page = null; render(); host.onPanelChanged(); Toast.makeText(host, "永久会员已激活", Toast.LENGTH_SHORT).show()
    }

    fun back() {
        if (!isOpen) return
        // Settings and unlock are top-level pages, so back from them closes the panel; every other
        // page returns to settings, where render restores the saved scroll. The host is notified
        // only when the panel actually closes.
        page = if (page == Page.SETTINGS || page == Page.UNLOCK) null else Page.SETTINGS; render(); if (!isOpen) host.onPanelChanged()
    }

    fun save(out: Bundle) { out.putString("settingsPage", page?.name) }
    fun restore(state: Bundle?) {
        // Falls back to the last entry of a page list stored under another key. A name that
        // matches no Page leaves page null, so the panel stays closed.
        val name = state?.getString("settingsPage") ?: state?.getStringArrayList("armoryPages")?.lastOrNull()
        page = name?.let { value -> Page.entries.firstOrNull { it.name == value } }
        // Rendering and the host notification run only when a page was restored; otherwise the
        // hidden state from init stays.
        if (isOpen) { render(); host.onPanelChanged() }
    }

    private fun column() = style.column()
    private fun row() = style.row()
    /**
     * Section panel with side padding and no top padding, used as the body of the guide page.
     */
    private fun group() = style.panel().apply {
        setPadding(dp(if (watch) 8 else 15), 0, dp(if (watch) 8 else 15), dp(3))
    }

    private fun heading(text: String) = DeckStyle.label(host, 13f, 0xFFF8D49B.toInt()).apply {
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        setPadding(dp(2), dp(9), dp(2), dp(5)); this.text = text
    }

    /**
     * Full-width choice button; selected draws it in the accent colours and is used to mark the
     * current wrist.
     */
    private fun action(text: String, selected: Boolean = false, click: () -> Unit) = Button(host).apply {
        this.text = text
        isAllCaps = false
        isSelected = selected
        textSize = if (watch) 13f else 15f
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(if (selected) 0xFFF8D49B.toInt() else 0xFFFFFFFF.toInt())
        setPadding(dp(6), 0, dp(6), 0)
        // The button's default minimum sizes are cleared through both the View and TextView
        // setters so only the 48dp height below applies.
        minimumWidth = 0
        @Suppress("DEPRECATION") minWidth = 0
        minimumHeight = dp(48)
        @Suppress("DEPRECATION") minHeight = minimumHeight
        background = DeckStyle.ripple(host, if (selected) 0xFF4B3624.toInt() else 0xFF1C1D23.toInt())
        // Removes the default press elevation animation so the ripple background is the only touch
        // feedback.
        stateListAnimator = null
        setOnClickListener { click() }
    }

    /**
     * In-panel navigation: leaving the settings page records its scroll first. It does not notify
     * the host, because the panel stays open.
     */
    private fun open(value: Page) {
        if (page == Page.SETTINGS) settingsScroll = viewport?.scrollY ?: 0
        page = value
        render()
    }

    private fun render() {
        // The old ScrollView goes away with the removed views, so nothing later reads the scroll
        // of a detached view.
        viewport = null
        removeAllViews()
        val current = page; visibility = if (current == null) View.GONE else View.VISIBLE
        if (current == null) return
        // The pane title lets accessibility services announce page changes; the property exists
        // only from API level 28.
        if (Build.VERSION.SDK_INT >= 28) accessibilityPaneTitle = when (current) {
            Page.SETTINGS -> "设置"; Page.UNLOCK, Page.MEMBER -> "会员中心"; Page.GUIDE -> "操作说明"; Page.WRIST -> "佩戴手腕"; Page.DEBUG -> "开发调试"
        }
        val panel = column().apply {
            // Watch side padding scales with screen width, for example 192dp wide gives 20.7,
            // truncated to 20dp.
            val sidePadding = if (watch) (resources.configuration.screenWidthDp * 0.108f).toInt() else 24
            setPadding(
                dp(sidePadding), dp(if (watch) 10 else 4),
                dp(sidePadding), dp(if (watch) 0 else 3)
            )
        }
        addView(panel, LayoutParams(-1, -1))
        panel.addView(row().apply {
            val backLabel = when (current) {
                Page.SETTINGS -> "关闭设置"
                Page.UNLOCK -> if (host.atHome) "返回玩法首页" else "返回展台"
                else -> "返回设置"
            }
            val back = DeckStyle.icon(host, backLabel, R.drawable.ic_deck_back, true) { this@SettingsPanel.back() }
            if (!watch) back.background = DeckStyle.ripple(host, 0xFF1C1D23.toInt(), 24)
            addView(back, dp(48), dp(48))
            val title = style.text(when (current) {
                Page.SETTINGS -> "设置"
                Page.WRIST -> "佩戴手腕"
                Page.GUIDE -> "操作说明"
                Page.DEBUG -> "开发调试"
                Page.MEMBER, Page.UNLOCK -> "会员中心"
            }, if (watch) 15f else 21f, bold = true).apply {
                gravity = if (watch) Gravity.CENTER else Gravity.START or Gravity.CENTER_VERTICAL
            }
            addView(title, LinearLayout.LayoutParams(0, dp(48), 1f).apply {
                if (!watch) marginStart = dp(13)
            })
            // On watch, a spacer balancing the back button keeps the title centered;
            // elsewhere the membership status is shown on the top-level pages.
            if (watch) addView(View(host), dp(if (resources.configuration.screenWidthDp < 210) 36 else 48), dp(1))
            else if (current == Page.MEMBER || current == Page.UNLOCK || current == Page.SETTINGS) {
                // Non-members see the remaining trial count taken from host.membership.left.
                val status = if (host.membership.member) "永久会员" else "试玩剩余 ${host.membership.left} 发"
                addView(style.text(status, 13f, 0xFFF8D49B.toInt()))
            }
        })
        val body = when (current) {
            Page.SETTINGS -> preferences()
            Page.WRIST -> wrists()
            Page.GUIDE -> guide()
            Page.DEBUG -> debugPage()
            // Both membership pages share one view; the flag tells it whether it is shown as the
            // unlock entry.
            Page.MEMBER, Page.UNLOCK -> MembershipPanel(host, host.membership, this::unlocked, current == Page.UNLOCK)
        }
        val scroll = ScrollView(host).apply {
            isVerticalScrollBarEnabled = false; addView(body)
            // With clipToPadding off, content scrolls through the bottom padding, leaving room
            // past the last item on the watch.
            setPadding(0, 0, 0, dp(if (watch) 34 else 1)); clipToPadding = false
        }
        viewport = scroll
        // Zero height with weight 1 makes the scroller take all height left under the header row.
        panel.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(if (watch) 0 else 7) })
        // Posted because before layout the ScrollView's child has no height yet, so an immediate
        // jump would be clamped to 0.
        if (current == Page.SETTINGS && settingsScroll > 0) scroll.post { scroll.scrollTo(0, settingsScroll) }
    }

    private fun switchShape(on: Int, off: Int, thumb: Boolean) = StateListDrawable().apply {
        // The checked state must be added before the empty state set, which matches every state
        // and would otherwise always be chosen.
        addState(intArrayOf(android.R.attr.state_checked), stateDrawable(thumb, on))
        addState(intArrayOf(), stateDrawable(thumb, off))
    }
    private fun shape(thumb: Boolean, color: Int) = GradientDrawable().apply {
        // Track is 42x24dp and thumb 24x24dp; a 20dp radius on a 24dp height gives both fully
        // rounded ends.
        setColor(color); cornerRadius = dp(20).toFloat(); setSize(dp(if (thumb) 24 else 42), dp(24))
    }
    private fun stateDrawable(thumb: Boolean, color: Int): Drawable = if (!thumb) {
        shape(false, color)
    } else {
        // The thumb is inset 3dp per side, drawing an 18dp knob inside the 24dp height; getPadding
        // reports none so the Switch does not treat the inset as thumb padding.
        object : InsetDrawable(shape(true, color), dp(3)) {
            override fun getPadding(out: Rect): Boolean {
                out.setEmpty()
                return false
            }
        }
    }

    private fun toggle(parent: LinearLayout, key: String, name: String, icon: Int) {
        val item = row().apply {
            setPadding(dp(if (watch) 10 else 16), 0, dp(if (watch) 10 else 16), 0)
            background = style.ripple()
            addView(style.icon(icon), dp(if (watch) 17 else 21), dp(if (watch) 17 else 21))
        }
        val control = Switch(host).apply {
            text = name
            textSize = if (watch) 13f else 15f
            minHeight = dp(if (watch) 48 else 50)
            setTextColor(0xFFFFFFFF.toInt())
            background = null
            thumbTintList = null
            trackTintList = null
            trackDrawable = switchShape(0xFFF8D49B.toInt(), 0xFF454750.toInt(), false)
            thumbDrawable = switchShape(0xFF38240F.toInt(), 0xFFD2D2D7.toInt(), true)
            switchMinWidth = dp(40)
            splitTrack = false
            // The initial state is set before the listener is attached, so building the row does
            // not write the setting back to the host.
            isChecked = host.enabledSetting(key)
            setOnCheckedChangeListener { _, enabled -> host.changeSetting(key, enabled) }
        }
        item.addView(control, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(if (watch) 7 else 12) })
        // Tapping anywhere on the row toggles the switch; the row itself is hidden from
        // accessibility so only the labelled switch is announced.
        item.setOnClickListener { control.performClick() }
        item.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        parent.addView(item, -1, -2)
    }

    private fun preferences(): LinearLayout {
        val membershipCard = MemberCard(host, watch, host.membership.member) { open(Page.MEMBER) }
        val appearance = style.panel().apply {
            if (watch) {
                // Wrist choice is offered only in the watch layout; its current value is shown
                // with the trailing suffix removed.
                style.section(this, "佩戴手腕", R.drawable.ic_panel_watch, host.muzzleDirection.wrist.removeSuffix("佩戴")) { open(Page.WRIST) }
                style.divider(this)
            }
            style.section(this, "枪展场景", R.drawable.ic_panel_scene, host.currentTheme.title) { host.switchTheme() }
            style.divider(this)
            style.section(this, "操作说明", R.drawable.ic_panel_guide) { open(Page.GUIDE) }
        }
        val interaction = style.panel()
        toggle(interaction, "sound", "播放声音", R.drawable.ic_panel_sound)
        style.divider(interaction)
        toggle(interaction, "haptics", "动作振动", R.drawable.ic_panel_vibration)
        // The flash switch is only offered when the device supports a shot flash.
        if (host.hasShotFlash) {
            style.divider(interaction)
            toggle(interaction, "flash", "枪声闪光灯", R.drawable.ic_panel_bolt)
        }
        style.divider(interaction)
        toggle(interaction, "reduced", "减少动效", R.drawable.ic_panel_spark)
        val primary = column().apply {
            addView(membershipCard, -1, -2)
            addView(appearance, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(if (watch) 8 else 12) })
        }
        // The watch stacks everything in one column; larger screens put the switches in a second
        // column of equal width.
        if (watch) {
            primary.addView(interaction, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
            return primary
        }
        return row().apply {
            gravity = Gravity.TOP
            addView(primary, LinearLayout.LayoutParams(0, -2, 1f))
            addView(interaction, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(16) })
        }
    }

    private fun debugPage() = style.panel()
    private fun guide() = group().apply {
        addView(heading("模拟枪声"))
        addView(DeckStyle.label(host, 14f, DeckStyle.muted, false).apply { gravity = Gravity.START; text = "点按画面，或按提示抬腕、摇晃。左右滑动或点箭头切换。下方刻度显示弹匣余量，空仓约一秒后自动补满。" })
        addView(heading("特效音频"))
        addView(DeckStyle.label(host, 14f, DeckStyle.muted, false).apply { gravity = Gravity.START; text = "左右切换音效。星光变装可抬腕触发。卡美卡美炮用同一只手收近、短停、前推，也可以点画面播放完整音效。" })
        addView(heading("声音来源"))
        addView(DeckStyle.label(host, 13f, DeckStyle.muted, false).apply { gravity = Gravity.START; text = "特效配音与声效由 ElevenLabs 生成。" })
    }

    /**
     * Rebuilds the settings page in place while keeping its scroll, so labels that depend on the
     * theme refresh; other pages are left untouched.
     */
    fun themeChanged() { if (page == Page.SETTINGS) { settingsScroll = viewport?.scrollY ?: 0; render() } }

    private fun wrists() = column().apply {
        // One button per MuzzleDirection; a click stores the choice on host.muzzleDirection and
        // re-renders the page.
        MuzzleDirection.values().forEach { direction ->
            addView(action(direction.wrist, direction == host.muzzleDirection) { host.muzzleDirection = direction; render() }, LinearLayout.LayoutParams(-1, dp(48)).apply {
                setMargins(dp(2), dp(2), dp(2), dp(2))
            })
        }
    }
}
