package dev.evnonix.game

import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.SoundPool
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSoundPool
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin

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

/** Ends every SoundPool load that has begun, as the device would. */
fun GameActivity.loadSounds() {
    (R.raw.fx_charge..R.raw.shot_ump45).forEach { runCatching { soundPool().notifyResourceLoaded(it, true) } }
    idle()
}

/** The device's part in motion: an accelerometer, and the samples a hand gives it, 10 ms apart. */
private val sensors get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))

fun addAccelerometer() = sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))

private fun move(vararg samples: Pair<Int, FloatArray>) = samples.forEach { (count, values) ->
    repeat(count) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getSensorList(Sensor.TYPE_ACCELEROMETER)[0])
            .setValues(values.clone()).setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
    }
    idle()
}

private val still = floatArrayOf(0f, 9.81f, 0f)

/** The device held upright and still for ms milliseconds. */
fun hold(ms: Long) = move((ms / 10).toInt() to still)

/** A quick upward lift of the upright device and its stop. */
fun lift() = move(30 to still, 6 to floatArrayOf(0f, 22f, 0f), 6 to floatArrayOf(0f, 3f, 0f), 20 to still)

/** The upright device turned in its screen plane until its right (side 1) or left (-1) end is 0.42 rad up. */
fun tilt(side: Float) = move(*Array(15) { 1 to leaning(side * .03f * it) }, 30 to leaning(side * .42f))

private fun leaning(angle: Float) = floatArrayOf(9.81f * sin(angle), 9.81f * cos(angle), 0f)

/** The device shaken left and right four times. */
fun shake() = move(*Array(8) { 4 to floatArrayOf(if (it % 2 == 0) 8f else -8f, 9.81f, 0f) }, 20 to still)
