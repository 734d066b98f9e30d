/*
 * Holds the access rules. HOME is always open and EFFECT needs membership. GUN lets members use
 * any listed model, while trial users get only the trial model as long as uses remain.
 */
package dev.evnonix.game.membership

import dev.evnonix.game.PlayMode

/** Decides which modes and models are playable for members and trial users. */
object PlayAccess {
    const val LIMIT = 100
    const val TRIAL_MODEL = "deagle"
    private val models = setOf(
        TRIAL_MODEL, "ak47", "m1911", "hk416", "scar", "ump45", "mp5",
        "p90", "kar98k", "m24", "awm", "m134", "s686",
    )

    fun allowed(mode: PlayMode, member: Boolean, left: Int, model: String = TRIAL_MODEL) =
        when (mode) {
            PlayMode.HOME -> true
            PlayMode.EFFECT -> member
            // A non-member with 1 use left may fire "deagle" but not "ak47"; a member is refused
            // any model outside the set.
            PlayMode.GUN -> if (member) model in models else model == TRIAL_MODEL && left > 0
        }

    /** Consumes one trial use only when the model is allowed and the trigger fired. */
    fun fire(
        model: String, member: Boolean, left: Int, trigger: () -> Boolean,
        save: (Int) -> Unit,
    ): Boolean {
        if (!allowed(PlayMode.GUN, member, left, model) || !trigger()) return false
        // Members never decrement; a trial user at 1 saves 0, after which allowed returns false.
        if (!member) save(left - 1)
        return true
    }
}
