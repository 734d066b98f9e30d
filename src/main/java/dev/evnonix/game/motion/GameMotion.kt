/*
 * Turns Android accelerometer, gyroscope and gravity-sensor events into Frames and feeds them to a
 * MotionEngine, calling trigger when the engine accepts one. Gyroscope and gravity events only
 * cache their latest reading and timestamp. Each accelerometer event combines those cached values,
 * if recent enough, with a GravityEstimate to separate gravity from linear motion. start registers
 * the listeners and stop unregisters them and clears all cached state. samplingReady is set at
 * most once between start and stop.
 */
package dev.evnonix.game.motion

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import dev.evnonix.game.isWatchTarget

internal class GameMotion(
    context: Context,
    private val rotation: () -> Int,
    private val trigger: () -> Unit,
    private val observe: ((Frame) -> Unit)? = null,
    private val onSamplingReady: () -> Unit = {}
) : SensorEventListener {
    private val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val gyro = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    private val gravity = sensors.getDefaultSensor(Sensor.TYPE_GRAVITY)
    private val engine = MotionEngine(!context.isWatchTarget)
    private val gravityEstimate = GravityEstimate()
    private var selected: String? = null; private var active = false
    // last is the previous accelerometer timestamp in ns; its 0 value after stop forces a
    // discontinuity on the next sample.
    private var last = 0L; private var orientation = -1; private var spin: Vec? = null
    private var gravityReading: Vec? = null
    private var spinTime = 0L; private var gravityTime = 0L
    var samplingReady = false; private set
    val available get() = accel != null

    // Re-applies the current selection when the direction changes.
    var muzzleDirection = MuzzleDirection.LEFT
        set(value) { if (value == field) return; field = value; select(selected, force = true) }

    fun select(key: String?, force: Boolean = false) {
        if (key == selected && !force) return
        selected = key
        // Rounds elapsed-realtime nanoseconds up to whole milliseconds; for example, 1,000,001 ns
        // becomes 2 ms.
        val monotonic = (SystemClock.elapsedRealtimeNanos() + 999_999L) / 1_000_000L
        engine.select(key, monotonic)
    }

    fun start(key: String?): Boolean {
        // Refuses when there is no accelerometer or the key is not in gestures; a null key is
        // allowed.
        if (accel == null || key != null && key !in gestures) return false
        // A repeated start only updates the selection, so listeners are registered once per active
        // period.
        select(key); if (active) return true
        // Sampling period in microseconds.
        active = sensors.registerListener(this, accel, 10_000)
        if (active) {
            // Gravity and gyroscope are registered only after the accelerometer succeeds, and
            // their registration results do not affect active.
            gravity?.let { sensors.registerListener(this, it, 10_000) }
            gyro?.let { sensors.registerListener(this, it, 10_000) }
        }
        return active
    }
    // The forced select passes null to the engine even when the selection is already null.
    fun stop() { active = false; samplingReady = false; sensors.unregisterListener(this); spin = null; gravityReading = null; gravityEstimate.reset(); last = 0L; orientation = -1; select(null, force = true) }

    override fun onSensorChanged(e: SensorEvent) {
        if (!active) return
        val v = Vec(e.values[0].toDouble(), e.values[1].toDouble(), e.values[2].toDouble())
        if (!v.length.isFinite()) return
        when (e.sensor.type) {
            // Frames are produced only on accelerometer events.
            Sensor.TYPE_GYROSCOPE -> { spin = v; spinTime = e.timestamp; return }
            Sensor.TYPE_GRAVITY -> { gravityReading = v; gravityTime = e.timestamp; return }
            Sensor.TYPE_ACCELEROMETER -> Unit
            else -> return
        }

        val current = rotation(); val delta = (e.timestamp - last) * 1e-9
        // A gap outside 1..100 ms or a rotation change resets the engine and gravity estimate, so
        // no filter state carries across it.
        val discontinuity = !(delta in 0.001..0.1) || orientation != current
        if (discontinuity) { engine.reset(); gravityEstimate.reset() }
        orientation = current; last = e.timestamp
        // dt is still clamped, so a discontinuous frame uses between 0.001 and 0.1 s.
        val dt = delta.coerceIn(0.001, 0.1)
        // A gyro reading is used only within 80 ms of this sample; a gravity reading is used
        // within 100 ms and only with magnitude 8.0..11.5.
        val gyroValue = spin.takeIf { kotlin.math.abs(e.timestamp - spinTime) < 80_000_000L }
        val hardwareGravity = gravityReading.takeIf {
            kotlin.math.abs(e.timestamp - gravityTime) < 100_000_000L && it != null && it.length in 8.0..11.5
        }
        val gravityValue = gravityEstimate.update(v, dt, gyroValue, hardwareGravity)
        val sensorRight = screenRightAxis(current)
        // Linear motion is the raw reading minus estimated gravity, and the timestamp is converted
        // to ms. Orientation counts as measured when either the gravity sensor or the gyro
        // contributed.
        val frame = Frame(e.timestamp / 1_000_000L, dt, v - gravityValue, gravityValue.unit(), sensorRight,
            gyroValue, hardwareGravity != null || gyroValue != null, muzzle = muzzleDirection.axis(sensorRight))
        observe?.invoke(frame)
        if (engine.accept(frame)) trigger()
        // Readiness needs a non-discontinuous frame whose event is at most 100 ms old against
        // elapsed realtime; stop clears the flag again.
        if (!discontinuity && !samplingReady && gravityValue.length > 1) {
            val age = SystemClock.elapsedRealtimeNanos() - e.timestamp
            if (age in 0..100_000_000L) {
                samplingReady = true
                onSamplingReady()
            }
        }
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
