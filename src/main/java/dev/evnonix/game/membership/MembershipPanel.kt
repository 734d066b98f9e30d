/*
 * Shows the membership screen and runs its network steps: on a watch it fetches a pairing code and
 * then polls until the phone has linked it, and on a phone it takes an activation code or, for
 * members, the watch's 8-digit pairing code. The init block builds either watchPage or phonePage,
 * and every button press goes through submit, which maps the current state to a request path.
 * request calls Membership.request on a background thread and posts the outcome back to the view
 * thread, where token, deadline and busy decide the next step. A finished claim or activation
 * reloads the account and calls completed if it now reports a member.
 */
package dev.evnonix.game.membership

import android.content.Context
import android.content.ClipboardManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import dev.evnonix.game.DeckStyle
import dev.evnonix.game.DeckStyle.dp
import dev.evnonix.game.MemberCard
import dev.evnonix.game.PanelStyle
import dev.evnonix.game.R
import java.io.IOException
import java.util.concurrent.Executors

/** The user-facing prompt about used-up trials and opening membership. */
const val LOCK_PROMPT = "试用已打完，请前往会员中心开通会员"

class MembershipPanel(
    context: Context,
    private val account: Membership,
    private val completed: () -> Unit,
    fromLock: Boolean
) : LinearLayout(context) {
    private val watch = account.watch
    /**
     * One thread runs the account calls in submission order, and busy stops a second call from
     * being queued while one is running.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val style = PanelStyle(context, watch)
    private val active = account.member
    /**
     * Set only when the panel opened from the lock and the account is not a member. It then
     * replaces the normal help line on both layouts.
     */
    private val prompt = if (fromLock && !active) LOCK_PROMPT else null
    private val pass = MemberCard(context, watch, active)
    private val info = style.text("", 12f, 0xFFB2B2BD.toInt())
    private val message = style.text("", if (watch) 12f else 13f, 0xFFF8D49B.toInt(), true)
    private val input = EditText(context)
    private val action = Button(context)
    /**
     * An empty token means no pairing is in progress, so submit on a watch starts a new pairing
     * instead of claiming one.
     */
    private var token = ""
    /**
     * An elapsedRealtime value in milliseconds, so changes to the wall clock do not shorten or
     * extend the pairing window.
     */
    private var deadline = 0L
    private var busy = false

    // Re-checks the pending pairing token while the panel is visible.
    private val poll = Runnable {
        // Skips the claim while the panel is hidden, has no pairing in progress, or still has a
        // request running, so no polls pile up in the background.
        if (isShown && windowVisibility == VISIBLE && token.isNotEmpty() && !busy)
            request("watch/claim", token)
    }

    init {
        orientation = if (watch) VERTICAL else HORIZONTAL
        gravity = if (watch) Gravity.CENTER_HORIZONTAL else Gravity.TOP
        message.gravity = Gravity.CENTER
        message.accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
        message.visibility = GONE
        // A watch always starts by fetching a code. On a phone, members link a watch and everyone
        // else activates.
        action.text = when { watch -> "获取配对码"; active -> "绑定手表"; else -> "激活或恢复会员" }
        action.textSize = if (watch) 14f else 16f
        action.typeface = Typeface.DEFAULT_BOLD
        action.setTextColor(0xFF38240F.toInt())
        action.setPadding(dp(context, 8), 0, dp(context, 8), 0)
        action.background = style.primary()
        action.stateListAnimator = null
        action.setOnClickListener { submit() }
        if (watch) watchPage() else phonePage()
    }

    private fun watchPage() {
        addView(pass, LayoutParams(-1, -2))
        info.gravity = Gravity.CENTER
        info.text = prompt ?: if (active) "已解锁全部枪声和特效" else "手机激活，解锁枪声和特效"
        if (prompt != null) { info.setTextColor(0xFFF8D49B.toInt()); info.breakStrategy = android.text.Layout.BREAK_STRATEGY_BALANCED }
        addView(info, LayoutParams(-1, -2).apply { topMargin = dp(context, 6) })
        // A watch that is already a member shows no button or message, so submit never runs there.
        if (active) return
        addView(message, LayoutParams(-1, -2).apply { topMargin = dp(context, 4) })
        addView(action, LayoutParams(-1, dp(context, 48)).apply { topMargin = dp(context, 6); marginStart = dp(context, 20); marginEnd = dp(context, 20) })
        addView(style.text("配对时联网上传手表标识摘要，用于绑定和恢复。", 11f, 0xFFB2B2BD.toInt()).apply { gravity = Gravity.CENTER }, LayoutParams(-1, -2).apply { topMargin = dp(context, 23) })
    }

    private fun phonePage() {
        val left = style.column()
        left.addView(pass, LayoutParams(-1, -2))
        left.addView(style.panel().apply {
            style.section(this, "13 款枪声 + 2 种特效", R.drawable.ic_panel_infinity, "不限次数")
            style.divider(this)
            style.section(this, "手机 + 手表", R.drawable.ic_panel_devices, "各一台")
            style.divider(this)
            style.section(this, "激活后离线使用", R.drawable.ic_panel_offline, "无需续费")
        }, LayoutParams(-1, -2).apply { topMargin = dp(context, 12) })
        addView(left, LayoutParams(0, -2, 1f))

        val panel = style.panel()
        panel.setPadding(dp(context, 18), dp(context, 10), dp(context, 18), dp(context, 16))
        panel.minimumHeight = dp(context, 256)
        val header = style.row()
        header.addView(style.text(if (active) "配对手表" else "激活会员", 18f, bold = true), LayoutParams(0, -2, 1f))
        val helpText = style.text(prompt ?: if (active) "在手表会员中心获取 8 位配对码，5 分钟内输入。" else "请输入或粘贴订单中的激活码。", 13f, if (prompt != null) 0xFFF8D49B.toInt() else 0xFFB2B2BD.toInt())
        val helpPanel = style.text("商品暂未上架。上架后可在店铺购买永久会员，收到激活码后在这里激活。", 13f, 0xFFFFF3D9.toInt()).apply {
            visibility = GONE
            setLineSpacing(dp(context, 3).toFloat(), 1f)
        }
        if (!active) {
            val helpButton = style.text("如何购买", 14f, 0xFFF8D49B.toInt(), true)
            helpButton.gravity = Gravity.CENTER
            helpButton.minWidth = dp(context, 68)
            helpButton.background = style.ripple()
            helpButton.isFocusable = true
            helpButton.setOnClickListener {
                val open = helpPanel.visibility != VISIBLE
                helpPanel.visibility = if (open) VISIBLE else GONE
                helpText.visibility = if (open) GONE else VISIBLE
                helpButton.text = if (open) "收起说明" else "如何购买"
            }
            header.addView(helpButton, LayoutParams(-2, dp(context, 48)))
        }
        panel.addView(header, LayoutParams(-1, dp(context, 48)))
        panel.addView(helpText, LayoutParams(-1, -2))
        panel.addView(helpPanel, LayoutParams(-1, -2))
        val sourceRow = style.row().apply {
            background = DeckStyle.surface(context, 0xFF0E0F13.toInt(), 12, 0x38FFFFFF)
            setPadding(dp(context, 13), 0, 0, 0)
        }
        sourceRow.addView(style.icon(if (active) R.drawable.ic_panel_watch else R.drawable.ic_panel_key), dp(context, 18), dp(context, 18))
        input.apply {
            hint = if (active) "输入 8 位配对码" else "输入 PIU 激活码"
            isSingleLine = true
            // Stops the typed code from being restored when the view state is restored.
            isSaveEnabled = false
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE
            inputType = if (active) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO
            // These caps match the checks in submit (8 digits) and in the paste handler (64
            // characters).
            setFilters(arrayOf(InputFilter.LengthFilter(if (active) 8 else 64)))
            setTextColor(Color.WHITE)
            setHintTextColor(0xFF9998A3.toInt())
            setPadding(dp(context, 9), 0, dp(context, 6), 0)
            textSize = 15f
            background = null
            onFocusChangeListener = View.OnFocusChangeListener { _, focused ->
                sourceRow.background = DeckStyle.surface(context, 0xFF0E0F13.toInt(), 12, if (focused) 0xFFF8D49B.toInt() else 0x38FFFFFF)
            }
        }
        // The Done key presses the action button and returns whether a click listener ran, so the
        // key event counts as handled.
        input.setOnEditorActionListener { _, actionId, _ -> if (actionId == EditorInfo.IME_ACTION_DONE) action.performClick() else false }
        sourceRow.addView(input, LayoutParams(0, -1, 1f))
        if (!active) {
            sourceRow.addView(style.text("粘贴", 14f, 0xFFF8D49B.toInt(), true).apply {
                isFocusable = true
                gravity = Gravity.CENTER
                setOnClickListener {
                    if (busy) return@setOnClickListener
                    val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
                    // Takes only the first clip item and trims it. A missing clip or an empty clip
                    // gives an empty string, which then fails the check below.
                    val text = if (clip != null && clip.itemCount > 0) clip.getItemAt(0)?.text?.toString()?.trim().orEmpty() else ""
                    // Pastes only text that fits the 64-character filter and that Cps.normalize
                    // accepts; anything else leaves the field unchanged.
                    if (text.length <= 64 && Cps.normalize(text) != null) {
                        input.setText(text)
                        input.setSelection(input.length())
                        message.visibility = GONE
                    } else say("请先复制完整的 PIU 激活码")
                }
            }, LayoutParams(dp(context, 56), -1))
        }
        panel.addView(sourceRow, LayoutParams(-1, dp(context, 50)).apply { topMargin = dp(context, 13) })
        panel.addView(message, LayoutParams(-1, -2).apply { topMargin = dp(context, 6) })
        panel.addView(action, LayoutParams(-1, dp(context, 48)).apply { topMargin = dp(context, 12) })
        info.text = if (active) "仅绑定自己的手表。换表请联系原店铺。" else "激活时向 CPS 发送激活码和设备标识摘要。\n同机重装可用原码恢复。"
        info.setLineSpacing(dp(context, 3).toFloat(), 1f)
        panel.addView(info, LayoutParams(-1, -2).apply { topMargin = dp(context, 13) })

        addView(panel, LayoutParams(0, -2, 1f).apply { marginStart = dp(context, 16) })
    }

    private fun submit() {
        val clean = input.text.toString().trim()
        if (!watch) {
            val inputMethod = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hides the phone keyboard first so the status message under the field stays visible.
            inputMethod.hideSoftInputFromWindow(input.windowToken, 0)
        }
        if (watch && token.isEmpty()) {
            request("watch/start", "")
            return
        }
        // While a pairing is active, the button triggers an immediate claim without waiting for
        // the next poll.
        if (watch) {
            request("watch/claim", token)
            return
        }
        // For example, "1234 5678" fails because of the space, while "12345678" is sent as the
        // link code.
        if (active && !clean.matches(Regex("[0-9]{8}"))) {
            say("请输入手表显示的 8 位数字")
            return
        }
        if (active) {
            request("watch/link", clean)
            return
        }
        request("activate", clean)
    }

    private fun say(text: String) {
        message.text = text
        message.visibility = VISIBLE
    }

    /**
     * Clears the token so the next press calls watch/start again. It also resets the card, the
     * text colour, the text size and the button label that the start result changed.
     */
    private fun expire() {
        token = ""
        pass.visibility = VISIBLE
        info.setTextColor(0xFFB2B2BD.toInt())
        info.text = "请重新获取配对码"
        info.textSize = 13f
        action.text = "获取配对码"
        say("配对码已失效")
    }

    private fun request(
        path: String,
        value: String
    ) {
        if (busy) return
        // Drops any poll still scheduled, so at most one is ever pending.
        removeCallbacks(poll)
        // Claims are never sent after the 5-minute window. For example, a start at 1,000,000 ms
        // sets the deadline to 1,300,000, and a poll at that time or later expires the pairing
        // instead.
        if (path == "watch/claim" && SystemClock.elapsedRealtime() >= deadline) {
            expire()
            return
        }
        busy = true
        action.isEnabled = false
        input.isEnabled = false
        // Background claims show no connecting text, so polling does not overwrite the waiting
        // message every six seconds.
        if (path != "watch/claim") say("正在连接…")
        worker.execute {
            val result = runCatching { account.request(path, value) }
            post {
                // Skips all UI updates once the panel has left the window.
                if (!isAttachedToWindow) return@post
                busy = false
                action.isEnabled = true
                input.isEnabled = true
                result.fold({ value ->
                    if (path == "watch/start") {
                        // The token identifies the pairing in later claims, while the pin is what
                        // the user types on the phone.
                        token = value.get("token").asString
                        deadline = SystemClock.elapsedRealtime() + 300_000L
                        pass.visibility = GONE
                        info.setTextColor(0xFFF8D49B.toInt())
                        // Splits the pin into groups of four, so "12345678" is shown as "1234
                        // 5678".
                        info.text = value.get("pin").asString.chunked(4).joinToString(" ")
                        info.textSize = 23f
                        action.text = "检查绑定"
                        say("5 分钟内在手机输入")
                        // Starts the polling loop. Each pending claim schedules the next one 6
                        // seconds later, until the deadline runs out.
                        postDelayed(poll, 6_000L)
                        return@fold
                    }
                    if (path == "watch/link") {
                        input.text.clear()
                        say("已绑定。请在表上确认已解锁。")
                        return@fold
                    }
                    // The claim result decides the next step: PENDING keeps polling, and any other
                    // status falls through to reload the account.
                    if (value.get("status").asString == "PENDING") {
                        say("等待手机确认")
                        postDelayed(poll, 6_000L)
                        return@fold
                    }
                    // Membership is read again after reload, so completed runs only when the
                    // server has actually granted the membership.
                    account.reload()
                    if (account.member) completed() else say("请重新验证授权")
                }) { throwable ->
                    val problem = throwable as? Membership.Problem
                    if (problem?.expired == true && watch) expire()
                    else say(problem?.hint ?: if (throwable is IOException) "连接失败，请检查网络再试" else "无法确认授权，请稍后重试")
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(poll)
        // Interrupts any running account call and stops the executor from taking new work once the
        // panel is detached.
        worker.shutdownNow()
        super.onDetachedFromWindow()
    }
}
