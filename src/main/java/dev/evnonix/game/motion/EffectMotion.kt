/*
 * Recognises effect gestures from a stream of frames and reports one outcome per frame. accept
 * sends each frame to the pulse recogniser or the lift rule, depending on the gesture. If the gap
 * to the previous frame falls outside 1..100 ms, it first clears both recognisers and returns
 * CANCEL. Pulse is a three-phase state machine: capture a horizontal pull, charge once the pull is
 * followed by a held quiet, then fire on a sustained push opposite the pull.
 */
package dev.evnonix.game.motion

import kotlin.math.abs
import kotlin.math.max

internal class EffectMotion(handheld: Boolean) {
    private val pulse = Pulse()
    private val lift = LiftRule(handheld)
    /**
     * -1 means no frame has been seen since construction or reset, so the first frame skips the
     * gap check.
     */
    private var previous = -1L

    fun reset() {
        pulse.reset()
        lift.reset()
        previous = -1L
    }

    fun accept(gesture: EffectGesture, frame: Frame): EffectMotionResult {
        // Keep phase-local filter memory across one effect's short sample rates,
        // but never let it become shared between separated gestures.
        if (previous >= 0 && frame.ms - previous !in 1..100) { reset(); previous = frame.ms; return EffectMotionResult.CANCEL }
        previous = frame.ms
        return when (gesture) {
            EffectGesture.PULSE -> pulse.accept(frame)
            // Lift has no charge phase, so this branch only yields PLAY or NONE.
            EffectGesture.LIFT ->
                if (lift.accept(frame)) EffectMotionResult.PLAY else EffectMotionResult.NONE
        }
    }

    // Pull back horizontally, hold still to charge, then push forward against the pull direction.
    private class Pulse {
        /**
         * minBack gates both the initial pull and every push frame; backForward is the share of
         * horizontal length that must point forward during a push.
         */
        private val minBack = 3.3; private val backForward = 0.76; private val minRest = 0.21
        private val chargeHold = 105L; private val maxTentative = 750L; private val minPushImpulse = 0.15
        private val maxCharged = 2400L; private var direction: Vec? = null
        /**
         * pulledAt is not cleared by reset; it is rewritten together with direction, which is the
         * only state that lets it be read.
         */
        private var pullImpulse = 0.0; private var pulledAt = 0L; private var quietAt = -1L; private var chargedAt = -1L
        private var pushAt = -1L; private var pushImpulse = 0.0

        fun reset() {
            direction = null; pullImpulse = 0.0; quietAt = -1; chargedAt = -1; pushAt = -1; pushImpulse = 0.0
        }

        fun accept(frame: Frame): EffectMotionResult {
            // Removes the component along up, leaving only motion in the horizontal plane.
            val horizontal = frame.linear - frame.up * frame.vertical
            val pushDirection = direction
            if (pushDirection == null) {
                // Phase 1: a pull needs horizontal magnitude of at least 3.3 that also exceeds the
                // vertical magnitude. For example, horizontal 3.5 with vertical 1.0 qualifies.
                if (horizontal.length >= minBack && abs(frame.vertical) < horizontal.length) {
                    direction = horizontal.unit(); pulledAt = frame.ms
                }
                return EffectMotionResult.NONE
            }
            if (chargedAt < 0) {
                val elapsed = frame.ms - pulledAt
                // Phase 2: if the pulse is not charged within 750 ms of the pull, the attempt is
                // dropped quietly with NONE, not CANCEL.
                if (elapsed > maxTentative) { reset(); return EffectMotionResult.NONE }
                // Only motion along the pull direction adds impulse. At 2.0 along it and dt 0.01,
                // each frame adds 0.02, so reaching minRest takes 11 such frames.
                pullImpulse += max(0.0, horizontal.dot(pushDirection)) * frame.dt
                // quietAt holds the start of the current quiet run and is cleared by any non-quiet
                // frame, so the hold must be unbroken.
                val quietStart = if (frame.quiet) quietAt.takeIf { it >= 0 } ?: frame.ms.also { quietAt = it } else -1L.also { quietAt = -1 }
                // Charging needs 130 ms since the pull, 105 ms of continuous quiet and enough pull
                // impulse. For example, a pull at 0 ms with quiet from 40 ms charges no earlier
                // than 145 ms.
                if (elapsed >= minChargedDurationMs && quietStart >= 0 && frame.ms - quietStart >= chargeHold && pullImpulse >= minRest) {
                    chargedAt = frame.ms; return EffectMotionResult.CHARGE
                }
                return EffectMotionResult.NONE
            }
            // Phase 3: a charge not released within 2400 ms resets and reports CANCEL.
            if (frame.ms - chargedAt > maxCharged) { reset(); return EffectMotionResult.CANCEL }
            // Positive when motion points opposite the pull direction.
            val forward = -horizontal.dot(pushDirection)
            // A push frame needs forward of at least minBack, at least 76% of the horizontal
            // length, and vertical magnitude no larger than horizontal. For example, forward 4.0
            // passes at horizontal 5.0 (3.8 needed) but fails at 6.0.
            val instantFlick = !(forward < minBack) && !(forward < horizontal.length * backForward) && !(abs(frame.vertical) > horizontal.length)
            if (instantFlick) {
                if (pushAt < 0) pushAt = frame.ms
                pushImpulse += forward * frame.dt
                // Fires once the run lasts 30 ms and the impulse reaches 0.15, then resets for the
                // next pulse. At forward 4.0 and 10 ms frames, both hold on the fourth push frame.
                if (frame.ms - pushAt >= minPushDurationMs && !(pushImpulse < minPushImpulse)) { reset(); return EffectMotionResult.PLAY }
                return EffectMotionResult.NONE
            }
            // A non-push frame restarts the push run but keeps the charge.
            pushAt = -1; pushImpulse = 0.0
            return EffectMotionResult.NONE
        }
    }

    private companion object {
        const val minChargedDurationMs = 130L
        const val minPushDurationMs = 30L
    }
}
