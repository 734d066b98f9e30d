/*
 * Counts rounds. Emptying the magazine schedules a refill, and `refresh` restores full capacity
 * once that time passes; a `refillAt` of 0 means none is pending.
 */
package dev.evnonix.game

class Magazine(
    val capacity: Int,
    remaining: Int = capacity,
    refillAt: Long = 0L,
) {
    var remaining = remaining
        private set
    var refillAt = refillAt
        private set

    fun refresh(now: Long) {
        if (refillAt > 0L && now >= refillAt) {
            remaining = capacity
            refillAt = 0L
        }
    }

    fun consume(now: Long): Boolean {
        refresh(now)
        if (remaining <= 0) return false
        remaining--
        // An emptied magazine refills one second later.
        if (remaining == 0) refillAt = now + 1000L
        return true
    }
}
