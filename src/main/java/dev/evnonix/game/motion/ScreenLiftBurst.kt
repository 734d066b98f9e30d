/*
 * Keeps a resting reading of gravity plus linear acceleration and measures each frame's deviation
 * along the screen top. A large deviation opens a burst. Inside a burst, timers for sustained rise
 * and fall arm and fire hits. accept returns true on a hit and false while tracking. It returns
 * null when there is no usable rest or the burst has settled for 75 ms; the rest is then rebased.
 */
package dev.evnonix.game.motion

import kotlin.math.abs

/**
 * Detects a short, screen-up-dominant linear-acceleration burst.
 */
internal class ScreenLiftBurst {
    /**
     * Reconstructed acceleration captured while still, in m/s²; every delta is measured from it.
     */
    private var rest: Vec? = null
    private var active = false
    private var armed = false
    private var downArmed = false
    private var positiveSeconds = 0.0
    private var negativeSeconds = 0.0
    private var settledSeconds = 0.0

    private var lastRise = -1L
    private var risePeak = 0.0
    private var riseSamples = 0

    fun reset() {
        rest = null
        active = false
        armed = false
        downArmed = false
        positiveSeconds = 0.0
        negativeSeconds = 0.0
        settledSeconds = 0.0
        lastRise = -1L
        risePeak = 0.0
        riseSamples = 0
    }

    /** Null when the frame is not part of a tracked burst. */
    fun accept(sensor: Frame, screenTop: Vec): Boolean? {
        val phone = sensor.up * GravityEstimate.earthGravity + sensor.linear
        // The rest is updated only outside a burst and near 1 g with low linear acceleration.
        if (!active && abs(phone.length - GravityEstimate.earthGravity) < 1.1 && sensor.linear.length < 2.8) rest = phone
        val base = rest ?: return null
        // Works only while resting gravity lies mostly along the screen top and the phone is not
        // near flat.
        if (base.dot(screenTop) < 5.5 || abs(base.z) > 6.8) return null

        val delta = phone - base
        val upward = delta.dot(screenTop)
        val transverse = (delta - screenTop * upward).length
        if (!active) {
            // Opening needs |upward| of at least 11 that dominates sideways motion: upward 12 with
            // transverse 20 fails, since 12 < 13.
            if (abs(upward) < 11.0 || abs(upward) < transverse * 0.65) return null
            active = true
            // A burst that opens upward is armed at once. One that opens downward must see 30 ms
            // of rise, then 30 ms of fall, before a rise can fire.
            armed = upward > 0.0
            downArmed = !armed
        }

        // dt is capped at 40 ms, so one late frame cannot fill a timer.
        val dt = minOf(sensor.dt, 0.04)
        if (abs(phone.length - GravityEstimate.earthGravity) < 1.3 && (abs(upward) < 3.0 || sensor.linear.length < 2.2)) {
            settledSeconds += dt
            if (settledSeconds >= 0.075) {
                reset()
                rest = phone
                return null
            }
        } else {
            settledSeconds = 0.0
        }

        // Within 320 ms of a hit, a new rise must reach two thirds of the peak seen since that
        // hit: a peak of 18 gives a floor of 12.06.
        val riseFloor = if (lastRise >= 0 && sensor.ms - lastRise < 320) maxOf(10.0, risePeak * 0.67) else 10.0
        if (!armed && lastRise >= 0) risePeak = maxOf(risePeak, upward)
        // Counts consecutive samples at or above the floor; one sample below it zeroes the count
        // and the rise timer.
        riseSamples = if (upward >= riseFloor) riseSamples + 1 else 0

        positiveSeconds = if (riseSamples > 0) positiveSeconds + dt else 0.0
        negativeSeconds = if (upward <= -5.0) negativeSeconds + dt else 0.0
        if (downArmed && positiveSeconds >= 0.03) downArmed = false
        if (!downArmed && negativeSeconds >= 0.03) armed = true
        // After firing, the burst stays disarmed until 30 ms of fall at -5 or below re-arms it.
        if (armed && positiveSeconds >= 0.03 && riseSamples >= 2) {
            lastRise = sensor.ms
            risePeak = upward
            armed = false
            return true
        }
        return false
    }
}
