/*
 * Wraps a GameActivity as a no-argument callback that runs its onSoundLoaded, matching the () ->
 * Unit type of GameSounds' onLoad parameter.
 */
package dev.evnonix.game

import kotlin.jvm.internal.FunctionReferenceImpl

/** GameActivity.onSoundLoaded 的绑定函数引用，供 onCreate 使用。 */
private class SoundLoadedReference(receiver: GameActivity) :
    FunctionReferenceImpl(0, receiver, GameActivity::class.java, "onSoundLoaded", "onSoundLoaded()V", 0),
    () -> Any? {
    override fun invoke() = (receiver as GameActivity).onSoundLoaded()
}
