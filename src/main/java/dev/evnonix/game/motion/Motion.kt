/*
 * Registers each gesture id with two display texts and a factory taking the handheld flag; the
 * shake factory ignores the flag.
 */
package dev.evnonix.game.motion

internal val gestures: Map<String, GestureSpec> = mapOf(
    "lift" to GestureSpec("向上抬手", "向上或斜向上连续抬手", ::LiftRule),
    "pistolLift" to GestureSpec("向上抬腕", "连续向上抬腕，每抬一次响一声", ::LiftRule),
    "shake" to GestureSpec("来回摇晃", "持续来回摇晃，直到提示停手", { _ -> ShakeRule() }),
)

/**
 * Rotation values other than 1 to 3 fall back to (1,0,0).
 */
internal fun screenRightAxis(rotation: Int): Vec = when (rotation) {
    1 -> Vec(0.0, -1.0, 0.0)
    2 -> Vec(-1.0, 0.0, 0.0)
    3 -> Vec(0.0, 1.0, 0.0)
    else -> Vec(1.0, 0.0, 0.0)
}
