/*
 * Counts reversals in the direction of linear acceleration. A reversal needs a strong direction
 * roughly opposite the last one, seen twice in consistent samples at least 12 ms apart. From the
 * third reversal on, each one fires, but no more than once per 95 ms. More than 340 ms without a
 * reversal starts the count over.
 */
package dev.evnonix.game.motion

/** Opposite-direction acceleration turns must recur continuously. */
internal class ShakeRule : GestureRule {
    override val needsQuietStart = false
    private var previousDirection: Vec? = null
    private var lastTurn = 0L
    private var turns = 0
    private var lastShot = -1L
    private var candidate: Vec? = null
    private var candidateSince = 0L

    override fun reset() {
        previousDirection = null
        turns = 0
        lastShot = -1L
        candidate = null
    }

    override fun accept(f: Frame): Boolean {
        if (previousDirection != null && f.ms - lastTurn > 340) {
            reset()
        }
        if (f.linear.length < 3.6) {
            candidate = null
            return false
        }

        val direction = f.linear.unit()
        val previous = previousDirection
        // A dot product above -0.42 is not opposite enough: a perpendicular direction (dot 0) is
        // ignored.
        if (previous != null && direction.dot(previous) > -0.42) {
            candidate = null
            return false
        }
        val pending = candidate
        // The first strong sample only becomes a candidate; a later sample within a dot of 0.65 of
        // it confirms it.
        if (pending == null || pending.dot(direction) < 0.65) {
            candidate = direction
            candidateSince = f.ms
            return false
        }
        // Confirmed reversals must also be at least 35 ms apart.
        if (f.ms - candidateSince < 12 || (previous != null && f.ms - lastTurn < 35)) return false

        // The stored direction averages the candidate and the confirming sample.
        previousDirection = (pending + direction).unit()
        candidate = null
        lastTurn = f.ms
        turns++
        if (turns < 3 || (lastShot >= 0 && f.ms - lastShot < 95)) return false
        // Example: turns at 0, 50 and 100 ms fire at 100; a fourth turn at 150 is blocked since 50
        // < 95.
        lastShot = f.ms
        return true
    }
}
