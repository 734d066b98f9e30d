/*
 * Lists the two effect gestures, each paired with its hint string.
 */
package dev.evnonix.game.motion

enum class EffectGesture(val hint: String) {
    LIFT("抬腕"),
    PULSE("收手 · 短停 · 前推")
}
