/*
 * Outcomes of one effect-motion step: nothing, charged, play, or cancelled.
 */
package dev.evnonix.game.motion

internal enum class EffectMotionResult { NONE, CHARGE, PLAY, CANCEL }
