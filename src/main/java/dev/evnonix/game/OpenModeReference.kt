/*
 * Wraps a GameActivity as a one-argument function value: each call with a PlayMode is forwarded to
 * that activity's openMode.
 */
package dev.evnonix.game

import kotlin.jvm.internal.FunctionReferenceImpl

/** GameActivity.openMode 的绑定函数引用，供 buildView 使用。 */
private class OpenModeReference(receiver: GameActivity) :
    FunctionReferenceImpl(1, receiver, GameActivity::class.java, "openMode", "openMode(Ldev/evnonix/game/PlayMode;)V", 0),
    (dev.evnonix.game.PlayMode) -> Any? {
    override fun invoke(p0: dev.evnonix.game.PlayMode) = (receiver as GameActivity).openMode(p0)
}
