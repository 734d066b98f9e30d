/*
 * Lists the selectable sound effects, each with its title, tile, colour, trigger gesture and audio
 * samples with their lengths.
 */
package dev.evnonix.game

import dev.evnonix.game.motion.EffectGesture

enum class SoundEffect(
    val title: String,
    val tile: Int,
    val color: Int,
    val gesture: EffectGesture,
    val sample: Int,
    val durationMs: Long,
    val chargeSample: Int? = null,
    val chargeDurationMs: Long = 0,
    val tapSample: Int = sample,
    val tapDurationMs: Long = durationMs,
) {
    STAR("星光变装", 1, -5143302, EffectGesture.LIFT, R.raw.fx_star, 3_200),
    KAME(
        "卡美卡美炮", 0, -8549633, EffectGesture.PULSE,
        R.raw.fx_kame, 1_694, R.raw.fx_charge, 2_360, R.raw.fx_kame_tap, 4_054,
    );

    /**
     * The set removes duplicates, so STAR, whose tap sample defaults to its main sample, has one
     * entry while KAME has three.
     */
    val samples = setOfNotNull(sample, chargeSample, tapSample)

    companion object {
        // The stored name "PULSE" maps to KAME; null or any unknown name falls back to STAR.
        fun saved(name: String?) = if (name == "PULSE") KAME
        else values().firstOrNull { it.name == name } ?: STAR
    }
}
