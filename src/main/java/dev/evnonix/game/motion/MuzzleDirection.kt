/*
 * Each direction carries wrist and label text and an art scale of ±1, which also mirrors the right
 * axis.
 */
package dev.evnonix.game.motion

enum class MuzzleDirection(val wrist: String, val label: String, val artScaleX: Float) {
    RIGHT("左手佩戴", "枪口朝右", 1f),
    LEFT("右手佩戴", "枪口朝左", -1f);

    fun axis(right: Vec): Vec = right * artScaleX.toDouble()

    companion object {
        /**
         * Only these three names, including older ones, map to LEFT; null and anything else map to
         * RIGHT.
         */
        fun saved(name: String?): MuzzleDirection = when (name) {
            "LEFT", "LEFT_WRIST_INNER", "UP" -> LEFT
            else -> RIGHT
        }
    }
}
