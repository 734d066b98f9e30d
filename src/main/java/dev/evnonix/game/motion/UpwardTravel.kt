/*
 * Runs a state machine over motion frames and returns true when an upward rise qualifies, then
 * follows the downward return after that rise. Calls to accept must come in time order. Every
 * field persists between calls, and impulses are summed as a value times the capped dt. Sideways
 * or downward motion outside a rise moves the tracker to a rejected state. That state ends on a
 * clean upward motion, a braking stop or a quiet period. permitsPitch is true only while the
 * tracker is idle or returning.
 */
package dev.evnonix.game.motion

import kotlin.math.abs

/** Recognizes an upward travel and the return that follows it. */
internal class UpwardTravel {
    private enum class Phase { READY, RISING, AFTER_RISE, RETURNING, REJECTED }

    private var phase = Phase.READY
    private var riseSeconds = 0.0
    private var riseImpulse = 0.0
    private var horizontalImpulse = 0.0
    private var sideImpulse = 0.0
    private var samples = 0
    private var peak = 0.0
    /**
     * -1 means the current motion is not quiet; otherwise this holds the time quiet began.
     */
    private var quietSince = -1L
    /**
     * Unit direction of the motion that caused rejection. It is set whenever the phase is REJECTED
     * and cleared by reset.
     */
    private var rejectedAlong: Vec? = null
    private var sawBrake = false
    private var brakePeak = 0.0
    private var brakeEndSince = -1L
    private var returnSeconds = 0.0
    private var lastRiseImpulse = 0.0
    /**
     * True when the current rise began before a return had been quiet for 30 ms. Such a rise can
     * fall back to RETURNING instead of being rejected.
     */
    private var continuing = false
    private var returnEnded = false

    val permitsPitch: Boolean
        get() = phase == Phase.READY || phase == Phase.RETURNING

    fun reset() {
        phase = Phase.READY
        continuing = false
        returnEnded = false
        quietSince = -1L
        sideImpulse = 0.0
        rejectedAlong = null
        sawBrake = false
        lastRiseImpulse = 0.0
        clearRise()
    }

    private fun clearRise() {
        riseSeconds = 0.0
        riseImpulse = 0.0
        horizontalImpulse = 0.0
        samples = 0
        peak = 0.0
        returnSeconds = 0.0
    }

    private fun reject(f: Frame) {
        phase = Phase.REJECTED
        rejectedAlong = f.linear.unit()
        brakePeak = 0.0
        brakeEndSince = -1L
        sawBrake = false
    }

    fun accept(f: Frame): Boolean {
        val vertical = f.vertical
        // Capping dt keeps a long frame gap from inflating impulses: a 0.1 s gap counts as 0.04 s.
        val dt = minOf(f.dt, 0.04)
        // While rejected, wait for a clean upward motion or for the rejected travel to brake to a stop.
        if (phase == Phase.REJECTED) {
            val along = rejectedAlong!!
            // Positive when the motion opposes the rejected direction, meaning that travel is
            // braking.
            val backAlong = -f.linear.dot(along)
            val fullRecovery = abs(along.dot(f.up)) < 0.35 &&
                vertical >= 2.25 && vertical > f.horizontal * 1.5 && abs(backAlong) < vertical * 0.35
            if (fullRecovery) {
                // A recovery frame has vertical of at least 2.25 and dominates horizontal, so
                // after the reset this same frame goes on to start a rise below.
                reset()
            } else {
                brakePeak = maxOf(brakePeak, backAlong)
                if (backAlong > 1.5) sawBrake = true
                // A stop needs a brake above 1.5 first, then back motion below 0.8 or 18% of its
                // peak for 35 ms. For example, a peak of 6 gives a threshold of 1.08.
                if (sawBrake && backAlong < maxOf(0.8, brakePeak * 0.18)) {
                    if (brakeEndSince < 0L) brakeEndSince = f.ms
                    if (f.ms - brakeEndSince >= 35L) {
                        // If the rejected travel pointed down and this frame still moves down, the
                        // tracker resumes in RETURNING instead of READY.
                        val pitchBack = vertical < -1.15 && along.dot(f.up) < -0.5
                        reset()
                        if (pitchBack) phase = Phase.RETURNING
                    }
                } else {
                    brakeEndSince = -1L
                }
            }
        }
        if (f.linear.length < 1.45) {
            sideImpulse = 0.0
            if (quietSince < 0L) quietSince = f.ms
            if (phase == Phase.RETURNING && f.ms - quietSince >= 30L) returnEnded = true
            // A rejection that never braked needs 650 ms of quiet before it resets; every other
            // phase needs 90 ms.
            val quietReset = if (phase == Phase.REJECTED && !sawBrake) 650L else 90L
            if (f.ms - quietSince >= quietReset) reset()
            return false
        }
        quietSince = -1L
        // A rejection that neither recovered nor reset ignores active frames.
        if (phase == Phase.REJECTED) return false
        // Upward must be material and dominant.
        val upward = vertical >= 1.5 && vertical >= f.horizontal * 0.65
        if (phase == Phase.AFTER_RISE) {
            // After the rise, further upward motion adds to it; sustained
            // downward motion starts the return.
            if (vertical >= 1.5) {
                // Braking followed by a second upward press is still one
                // final travel; a new rise is required after lowering.
                riseImpulse += vertical * dt
                returnSeconds = 0.0
            } else if (vertical < -1.15) {
                // Enough downward time starts the return; the rise is kept
                // to judge the next one.
                returnSeconds += dt
                if (returnSeconds >= 0.025) {
                    lastRiseImpulse = riseImpulse
                    clearRise()
                    returnEnded = false
                    phase = Phase.RETURNING
                }
            }
            return false
        }
        if (phase == Phase.READY || phase == Phase.RETURNING) {
            if (!upward) {
                // Sideways or downward motion outside a rise rejects the travel.
                if (phase == Phase.READY || returnEnded) {
                    // Only consecutive frames with horizontal of at least 2.25 add up. At
                    // horizontal 3.0 and dt 0.02, each frame adds 0.06, so the second frame
                    // reaches 0.12 and rejects.
                    sideImpulse = if (f.horizontal >= 2.25) sideImpulse + f.horizontal * dt else 0.0
                    if ((vertical <= -1.5 && f.linear.length >= 2.25) || sideImpulse >= 0.12) reject(f)
                }
                return false
            }
            sideImpulse = 0.0
            // The rise counters restart here, and lastRiseImpulse is kept for the comparison
            // below.
            continuing = phase == Phase.RETURNING && !returnEnded
            phase = Phase.RISING
            clearRise()
        }
        // A rise after a return must be comparable to the previous rise.
        val expectedReturn = (lastRiseImpulse * 0.35).coerceIn(0.15, 0.76)
        if (vertical >= 1.5) {
            horizontalImpulse += f.horizontal * dt
            samples++
            peak = maxOf(peak, vertical)
            riseSeconds += dt
            riseImpulse += vertical * dt
            if (samples >= 2 && riseSeconds >= 0.035 && peak >= 3.1 &&
                riseImpulse >= horizontalImpulse * 0.65
            ) {
                // With no previous rise, the threshold is 0.27. A clean rise lasting 0.06 s that
                // beats horizontal twice also passes when a larger previous rise has raised
                // expectedReturn.
                if (riseImpulse >= maxOf(0.27, expectedReturn) || riseSeconds >= 0.06 &&
                    riseImpulse >= 0.27 && riseImpulse >= horizontalImpulse * 2.0
                ) {
                    phase = Phase.AFTER_RISE
                    return true
                }
            }
            return false
        }
        val returnToHand = vertical < -1.15 && samples >= 2 && peak >= 3.1 &&
            riseSeconds >= 0.035 && riseImpulse >= expectedReturn && riseImpulse >= horizontalImpulse * 0.65
        if (returnToHand) {
            // A downward turn after a sufficient rise also completes the travel.
            phase = Phase.AFTER_RISE
            // Seeding returnSeconds with this frame's dt lets it count toward the 0.025 s needed
            // to enter RETURNING.
            returnSeconds = dt
            return true
        }
        // Frames that are neither clearly downward nor strongly sideways leave the rise pending.
        if (!(vertical < -1.15 || f.horizontal > 2.25)) return false
        // A rise that continues an unfinished return falls back to returning
        // instead of being rejected.
        if (continuing && (vertical >= -1.15 || samples == 1 && riseImpulse < 0.09)) {
            phase = Phase.RETURNING
            clearRise()
        } else {
            reject(f)
        }
        return false
    }
}
