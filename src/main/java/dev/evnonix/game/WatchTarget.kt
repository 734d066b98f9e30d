/*
 * Tells a watch from a phone by the configuration's UI mode, and makes the watch's clock label.
 */
package dev.evnonix.game

import android.content.Context
import android.content.res.Configuration
import android.widget.TextClock

val Context.isWatchTarget: Boolean
    get() = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_WATCH

fun timeLabel(context: Context) = TextClock(context).apply {
    textSize = 13f
    setTextColor(DeckStyle.muted)
    format12Hour = "h:mm"
    format24Hour = "HH:mm"
}
