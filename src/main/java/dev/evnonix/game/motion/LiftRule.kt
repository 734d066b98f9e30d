/*
 * Decides for each sensor frame whether an upward lift happened by asking detectors in a fixed
 * order: the wrist-pitch detector when not handheld, then the screen-up burst when handheld and
 * the frame has no spin, then upward travel, then upward pitch. The first detector that rules on a
 * frame resets the later ones, so one motion is not counted twice. The shared timestamps keep hits
 * spaced apart.
 */
package dev.evnonix.game.motion

import kotlin.math.abs

/** Upward hand-lift detection. */
internal class LiftRule(private val handheld: Boolean = true) : GestureRule {
    override val needsQuietStart = false
    /**
     * Null until the first handheld frame; true means the screen top points roughly up.
     */
    private var upright: Boolean? = null
    private val travel = UpwardTravel()
    private val pitch = UpwardPitch()
    private val wrist = if (handheld) null else WristPitch()
    /**
     * Time of the last pitch-based hit; -1 means none yet.
     */
    private var lastPitch: Long = -1L
    private val burst = ScreenLiftBurst()
    private var lastHit = Long.MIN_VALUE

    override fun reset() {
        lastPitch = -1L
        upright = null
        burst.reset()
        lastHit = Long.MIN_VALUE
        travel.reset()
        pitch.reset()
        wrist?.reset()
    }

    override fun accept(f: Frame): Boolean {
        // A null result means the wrist detector has no verdict, and the frame falls through; any
        // other result ends the frame.
        wrist?.accept(f)?.let { hit ->
            travel.reset()
            pitch.reset()
            // Hits must be at least 130 ms apart: a hit at 1000 followed by a detection at 1100
            // returns false.
            if (hit && (lastHit == Long.MIN_VALUE || f.ms - lastHit >= 130)) {
                lastHit = f.ms
                return true
            }
            return false
        }

        // Turns right a quarter turn in the x-y plane, so right (1,0,0) gives screenTop (0,1,0).
        val screenTop = Vec(-f.right.y, f.right.x, 0.0)
        // Once orientation is known, it is only re-checked when linear acceleration is below 1.55,
        // so vigorous motion cannot flip it.
        if (handheld && (upright == null || f.linear.length < 1.55)) {
            // Hysteresis: becoming upright needs a dot above 0.65 and |z| below 0.58, while
            // staying upright needs only 0.45 and 0.7.
            val threshold = if (upright == true) 0.45 else 0.65
            val next = f.up.dot(screenTop) > threshold && abs(f.up.z) < if (upright == true) 0.7 else 0.58
            // A flip changes pitch's angle reference, so its partial state is dropped.
            if (upright != null && next != upright) pitch.reset()
            upright = next
        }
        if (handheld && f.spin == null) {
            burst.accept(f, screenTop)?.let { hit ->
                travel.reset()
                pitch.reset()
                if (hit && (lastHit == Long.MIN_VALUE || f.ms - lastHit >= 130)) {
                    lastHit = f.ms
                    return true
                }
                return false
            }
        }

        val isUpright = upright == true
        // When upright, the z part of up is removed and the rest renormalized before travel sees
        // the frame.
        val phone = if (isUpright) f.copy(up = Vec(f.up.x, f.up.y, 0.0).unit()) else f
        if (travel.accept(phone)) {
            pitch.onTranslation()
            // A travel hit within 105 ms of a pitch hit is swallowed, but pitch has still been
            // reset by onTranslation.
            if (lastPitch >= 0 && f.ms - lastPitch < 105) return false
            lastHit = f.ms
            return true
        }
        if (!handheld && f.spin != null) return false
        // screenTop is passed only when upright; otherwise pitch falls back to the frame's muzzle
        // elevation.
        if (!pitch.accept(f, travel.permitsPitch, screenTop.takeIf { isUpright })) return false
        lastPitch = f.ms
        lastHit = f.ms
        return true
    }
}
