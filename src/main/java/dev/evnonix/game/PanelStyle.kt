/*
 * The look of the settings and membership pages: texts, rows, columns, panels with rows of
 * sections and dividers, and the drawables of their buttons, compact on a watch.
 */
package dev.evnonix.game

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class PanelStyle(private val context: Context, private val watch: Boolean) {
    private fun dp(value: Int) = DeckStyle.dp(context, value)

    fun text(text: String, size: Float, color: Int = Color.WHITE, bold: Boolean = false) = TextView(context).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
    }

    fun row() = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }

    fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    fun panel() = column().apply { background = DeckStyle.surface(context, 0xFF1C1D23.toInt(), if (watch) 16 else 18, 0x24FFFFFF) }

    /** A row of the panel: icon, title and an optional value; with a click it is a button. */
    fun section(parent: LinearLayout, title: String, icon: Int, value: String? = null, click: (() -> Unit)? = null) {
        val item = row().apply {
            minimumHeight = dp(if (watch) 48 else 52)
            setPadding(dp(if (watch) 10 else 16), 0, dp(if (watch) 10 else 16), 0)
            addView(icon(icon), dp(if (watch) 17 else 21), dp(if (watch) 17 else 21))
            addView(text(title, if (watch) 13f else 15f), LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(if (watch) 7 else 12) })
            value?.let { addView(text(it, if (watch) 12f else 14f, 0xFFF8D49B.toInt())) }
        }
        if (click != null) {
            item.background = ripple()
            item.isFocusable = true
            item.contentDescription = listOfNotNull(title, value).joinToString("，")
            item.setOnClickListener { click() }
        }
        parent.addView(item, -1, -2)
    }

    fun divider(parent: LinearLayout) {
        parent.addView(View(context).apply { setBackgroundColor(0x1FFFFFFF) }, LinearLayout.LayoutParams(-1, dp(1)).apply {
            marginStart = dp(if (watch) 10 else 16)
            marginEnd = dp(if (watch) 10 else 16)
        })
    }

    fun ripple(): Drawable = DeckStyle.ripple(context, 0x00000000, 12)

    fun icon(resource: Int) = ImageView(context).apply {
        setImageResource(resource)
        scaleType = ImageView.ScaleType.FIT_CENTER
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun goldFill(): Drawable = DeckStyle.surface(context, 0xFFF8D49B.toInt(), 20, 0x00000000)

    /** The main button: gold, darker while pressed, grey while disabled. */
    fun primary(): Drawable = StateListDrawable().apply {
        addState(intArrayOf(-android.R.attr.state_enabled), DeckStyle.surface(context, 0xFF6B6660.toInt(), 24, 0))
        addState(intArrayOf(android.R.attr.state_pressed), DeckStyle.surface(context, 0xFFD9B06F.toInt(), 24, 0))
        addState(intArrayOf(), DeckStyle.surface(context, 0xFFF8D49B.toInt(), 24, 0))
    }
}
