/*
 * Tracks the gravity vector across samples by rotating the previous estimate with gyro spin and
 * blending it toward the raw reading, rescaling each result to Earth gravity.
 */
package dev.evnonix.game.motion

import kotlin.math.abs
import kotlin.math.exp

internal class GravityEstimate {
    private var previous: Vec? = null
    fun reset() { previous = null }

    /** Seeds from the raw reading scaled to Earth gravity; a hardware gravity reading replaces the blended estimate. */
    fun update(raw: Vec, dt: Double, spin: Vec?, hardwareGravity: Vec?): Vec {
        val seed = previous ?: raw.unit() * earthGravity
        val predicted = if (spin != null) seed + seed.cross(spin) * dt else seed
        // The time constant is 0.42 s when the raw magnitude is within 1.2 of g, else 2.0 s; dt
        // 0.01 gives a correction of about 0.024.
        val correction = 1 - exp(-dt / if (abs(raw.length - earthGravity) < 1.2) 0.42 else 2.0)
        return ((hardwareGravity ?: predicted * (1 - correction) + raw * correction).unit() * earthGravity).also { previous = it }
    }
    companion object { const val earthGravity = 9.80665 }
}
