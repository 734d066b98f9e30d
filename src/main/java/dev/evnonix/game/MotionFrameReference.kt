/*
 * Wraps a GameActivity as a one-argument function value, so each motion Frame passed to it reaches
 * that activity's onMotionFrame unchanged.
 */
package dev.evnonix.game

import dev.evnonix.game.motion.Frame
import kotlin.jvm.internal.FunctionReferenceImpl

/** GameActivity.onMotionFrame 的绑定函数引用，供 onCreate 使用。 */
private class MotionFrameReference(receiver: GameActivity) :
    FunctionReferenceImpl(1, receiver, GameActivity::class.java, "onMotionFrame", "onMotionFrame(Ldev/evnonix/game/motion/Frame;)V", 0),
    (Frame) -> Any? {
    override fun invoke(p0: Frame) = (receiver as GameActivity).onMotionFrame(p0)
}
