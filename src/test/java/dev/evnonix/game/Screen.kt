package dev.evnonix.game

import android.app.Activity
import android.media.SoundPool
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSoundPool

/** What the tests read and touch on the screen, as a player would. */
private fun tree(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { tree(view.getChildAt(it)) } else emptyList()

fun Activity.shown() = tree(window.decorView).filter { it.isShown }
fun Activity.texts() = shown().filterIsInstance<TextView>().map { it.text.toString() }
fun Activity.named(name: String) = shown().first { it.contentDescription?.startsWith(name) == true || (it as? TextView)?.text == name }
fun idle() = shadowOf(Looper.getMainLooper()).idle()
fun Activity.tap(name: String) { named(name).performClick(); idle() }

/** The SoundPool that GameActivity's GameSounds plays through. */
fun GameActivity.soundPool(): ShadowSoundPool {
    val sounds = GameActivity::class.java.getDeclaredField("sounds").apply { isAccessible = true }.get(this)
    return shadowOf(sounds.javaClass.getDeclaredField("pool").apply { isAccessible = true }.get(sounds) as SoundPool)
}
