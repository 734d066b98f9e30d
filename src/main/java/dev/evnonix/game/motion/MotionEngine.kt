/*
 * Creates a fresh GestureRule for the selected id and feeds it frames. Frames before the start
 * time are dropped, a timestamp gap or reversal restarts the rule, and rules needing a quiet start
 * get no frames until 180 ms of quiet. accept returns false until select picks a known id.
 */
package dev.evnonix.game.motion

class MotionEngine(private val rules: Map<String, () -> GestureRule> = factories(true)) {
    private var key: String? = null
    private var acceptFromMs = Long.MIN_VALUE
    private var rule: GestureRule? = null
    private var ready = false
    private var previous = -1L
    private var quietSince = -1L

    constructor(handheldEvidenceAvailable: Boolean) : this(factories(handheldEvidenceAvailable))

    @JvmOverloads
    fun select(id: String?, fromMs: Long = Long.MIN_VALUE) { key = id; acceptFromMs = fromMs; reset() }
    fun reset() {
        // A null or unknown key leaves rule null, so accept returns false.
        rule = key?.let(rules::get)?.invoke()
        previous = -1L
        quietSince = -1L
        // Ready at once only when a rule exists and it does not need a quiet start.
        ready = rule?.needsQuietStart == false
    }

    fun accept(sensor: Frame): Boolean {
        if (rule == null || sensor.ms < acceptFromMs) return false
        // A gap over 100 ms or a non-increasing time rebuilds the rule: frames at 500 then 650
        // reset it.
        if (previous >= 0L && (sensor.ms <= previous || sensor.ms - previous > 100L)) reset()
        previous = sensor.ms

        if (!ready) {
            if (!sensor.quiet) {
                quietSince = -1L
            } else if (quietSince < 0L) {
                quietSince = sensor.ms
            } else if (sensor.ms - quietSince >= 180L) {
                ready = true
            }
            return false
        }
        return rule?.accept(sensor) == true
    }

    companion object {
        /**
         * Each lookup builds a new rule, so reset never reuses rule state.
         */
        private fun factories(handheldEvidenceAvailable: Boolean) = gestures.mapValues { (_, spec) ->
            { spec.create(handheldEvidenceAvailable) }
        }
    }
}
