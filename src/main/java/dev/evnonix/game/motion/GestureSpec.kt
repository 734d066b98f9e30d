package dev.evnonix.game.motion

/** Gesture: UI wording + a recogniser factory. */
internal data class GestureSpec(val hint: String, val trialPrompt: String,
                       val create: (handheld: Boolean) -> GestureRule)
