/*
 * Lists the three states an effect display can show.
 */
package dev.evnonix.game

internal enum class EffectFeedback { READY, CHARGING, PLAYING }
