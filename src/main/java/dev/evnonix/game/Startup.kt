/*
 * Picks the single startup status to show from the scene, art and audio load states.
 */
package dev.evnonix.game

/** Maps the game view's loading state to a player-facing message. */
enum class Startup(val message: String) {
    ART("正在准备画面…"),
    AUDIO("正在加载音效…"),
    MOTION("正在连接体感…"),
    ART_ERROR("画面加载失败"),
    AUDIO_ERROR("音效加载失败"),
    READY("");

    companion object {
        /**
         * Failures come before waiting states, and art comes before audio; for example, art
         * WAITING with audio FAILED gives AUDIO_ERROR.
         */
        fun check(scene: LoadState, art: LoadState, audio: LoadState, needsSamples: Boolean): Startup = when {
            scene == LoadState.FAILED || art == LoadState.FAILED -> ART_ERROR
            audio == LoadState.FAILED -> AUDIO_ERROR
            scene == LoadState.WAITING || art == LoadState.WAITING -> ART
            audio == LoadState.WAITING -> AUDIO
            needsSamples -> MOTION
            else -> READY
        }
    }
}
