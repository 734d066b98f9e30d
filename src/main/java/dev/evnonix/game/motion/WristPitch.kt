/*
 * Watches the muzzle elevation and a pitch rate taken from spin, and returns true on a fast
 * pitch-up measured against a baseline elevation. Detection starts only after a pitch rate of at
 * least 0.95 appears. After a cue fires, the tilt must drop 0.16 rad below its peak before another
 * cue can fire. Settling, or a frame without spin, resets all state.
 */
package dev.evnonix.game.motion

import kotlin.math.abs

/** Detects repeated, fast wrist pitch-up cues; a pitch-down rearms it. */
internal class WristPitch {
    private var baseline = Double.NaN
    private var peak = Double.NaN
    private var fired = false
    private var rotating = false
    private var settled = 0.0
    private var riseTime = 0.0
    private var riseTravel = 0.0
    private var peakRate = 0.0

    fun reset() {
        baseline = Double.NaN
        peak = Double.NaN
        fired = false
        rotating = false
        settled = 0.0
        riseTime = 0.0
        riseTravel = 0.0
        peakRate = 0.0
    }

    /** Returns true on a pitch-up cue, false otherwise, or null without spin data, before rotation or once settled. */
    fun accept(f: Frame): Boolean? {
        val spin = f.spin ?: return reset().let { null }
        val tilt = f.muzzleElevation
        if (baseline.isNaN()) baseline = tilt
        // Signed pitch rate, taken as spin projected through up × spin onto the muzzle; positive
        // values count toward a rise.
        val pitch = f.up.cross(spin).dot(f.muzzle)
        if (!rotating && abs(pitch) < 0.95) {
            baseline = tilt
            return null
        }
        rotating = true
        // Low spin and low motion that add up to 0.12 s trigger a reset, so the next frame starts
        // with a fresh baseline.
        settled = if (spin.length < 0.8 && f.linear.length < 2.0) settled + f.dt else 0.0
        if (settled >= 0.12) { reset(); return null }
        if (fired) {
            peak = maxOf(peak, tilt)
            // A 0.16 rad lowering after the accepted cue rearms the detector;
            // another trigger still requires a complete pitch-up.
            if (pitch < -0.75 && peak - tilt >= 0.16) {
                baseline = tilt
                fired = false
            }
            return false
        }
        if (pitch > 1.25) {
            riseTime += f.dt
            riseTravel += pitch * f.dt
            peakRate = maxOf(peakRate, pitch)
        } else {
            riseTime = 0.0; riseTravel = 0.0; peakRate = 0.0
        }
        // For example, at pitch 4 and dt 0.02, four frames give riseTime 0.08 and riseTravel 0.32,
        // which fires if tilt is also 0.30 above baseline.
        if (riseTime >= 0.035 && riseTravel >= 0.30 && tilt - baseline >= 0.30 && peakRate >= 3.0) {
            fired = true
            peak = tilt
            riseTime = 0.0; riseTravel = 0.0; peakRate = 0.0
            return true
        }
        // peak stays NaN until the first cue, so the baseline can be lowered only after a cue has
        // fired since the last reset.
        if (riseTime == 0.0 && peak > baseline && pitch < 0.0) {
            baseline = minOf(baseline, tilt)
        }
        return false
    }
}
