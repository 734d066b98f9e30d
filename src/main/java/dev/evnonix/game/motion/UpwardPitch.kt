/*
 * Fires on a quick rise in a tilt angle while translation is low. With screenTop, the angle is the
 * roll of the vertical within the screen plane; without it, the frame's muzzle elevation. An
 * origin baseline eases toward the angle until a fast rise starts, and a hit needs a big enough
 * gain within 220 ms. After a hit, or after a travel hit flagged by onTranslation, it waits for a
 * 0.075 drop and a fresh low. Dips below origin pause detection, and 180 ms of stillness rebases
 * everything.
 */
package dev.evnonix.game.motion

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.exp

internal class UpwardPitch {
    /**
     * NaN means there is no baseline; the next low frame sets one and returns false.
     */
    private var origin = Double.NaN
    private var peak = 0.0
    private var last = 0.0
    private var start = -1L
    private var fired = false
    private var dipped = false
    private var findingLow = false
    private var translationTail = false
    private var stillSince = -1L

    fun reset() {
        clearAngle()
        translationTail = false
    }

    fun onTranslation() {
        clearAngle()
        translationTail = true
    }

    private fun clearAngle() {
        origin = Double.NaN
        start = -1L
        fired = false
        dipped = false
        findingLow = false
        stillSince = -1L
    }

    fun accept(f: Frame, translationQuiet: Boolean, screenTop: Vec?): Boolean {
        val phone = f.up * GravityEstimate.earthGravity + f.linear
        val handheld = screenTop != null && f.spin == null
        // Handheld frames must read near 1 g. Spinning frames with screenTop need a measured
        // orientation and low linear acceleration or a strong z spin. All others rely on the
        // caller's translationQuiet flag.
        val low = if (handheld) {
            abs(phone.length - GravityEstimate.earthGravity) < 0.55 && f.linear.length < 3.2
        } else if (screenTop != null && f.spin != null) {
            f.measuredOrientation && (f.linear.length < 2.5 || abs(f.spin.z) > 0.75 && f.linear.length < 6.0)
        } else {
            translationQuiet && f.measuredOrientation && f.linear.length <= 2.5
        }
        if (!low) {
            clearAngle()
            return false
        }
        val vertical = if (handheld) phone.unit() else f.up
        // The vertical along screenTop gives 0, and leaning it toward negative right makes the
        // angle positive.
        val value = if (screenTop != null) atan2(-vertical.dot(f.right), vertical.dot(screenTop)) else f.muzzleElevation
        if (origin.isNaN()) {
            origin = value
            peak = value
            last = value
            return false
        }
        val change = (value - last) / f.dt
        last = value
        // Handheld jumps faster than 6 per second discard the baseline as noise.
        if (handheld && abs(change) > 6.0) {
            clearAngle()
            return false
        }

        if (abs(change) > 0.2) stillSince = -1L
        else if (stillSince < 0) stillSince = f.ms
        else if (f.ms - stillSince >= 180) {
            translationTail = false
            origin = value
            start = -1L
            fired = false
            dipped = false
            findingLow = false
        }
        // Like the fired state, this waits until the angle has fallen 0.075 below its peak.
        if (translationTail) {
            peak = maxOf(peak, value)
            if (peak - value < 0.075) return false
            translationTail = false
            findingLow = true
            origin = value
        }
        if (fired) {
            peak = maxOf(peak, value)
            if (peak - value >= 0.075) {
                fired = false
                findingLow = true
                origin = value
                start = -1L
            }
            return false
        }
        if (findingLow) {
            origin = minOf(origin, value)
            // While searching for the low, origin tracks the minimum until the rate reaches 0.75.
            if (change < 0.75) return false
            findingLow = false
        }
        // Falling 0.055 below origin pauses detection until the angle recovers to within 0.02 of
        // it.
        if (value < origin - 0.055) dipped = true
        if (dipped) {
            if (value >= origin - 0.02) {
                dipped = false
                start = -1L
            }
            return false
        }
        if (start < 0) {
            if (change < 0.75) {
                // The baseline follows with a 0.16 s time constant: a dt of 0.02 closes about
                // 11.8% of the gap.
                origin += (value - origin) * (1 - exp(-f.dt / 0.16))
                return false
            }
            start = f.ms
        }
        // A rise is dropped after 220 ms or when the rate falls below -0.55.
        if (f.ms - start > 220 || change < -0.55) {
            start = -1L
            return false
        }
        // A hit needs 30 ms of rise and a gain of at least 0.105 over origin; handheld rises must
        // also still climb at 0.35 or more.
        if (f.ms - start < 30 || value - origin < 0.105 || handheld && change < 0.35) return false
        peak = value
        fired = true
        return true
    }
}
