/*
 * Wraps a GameActivity as a function value that takes an Int and passes it straight to that
 * activity's cycle.
 */
package dev.evnonix.game

import kotlin.jvm.internal.FunctionReferenceImpl

/** GameActivity.cycle 的绑定函数引用，供 buildView 使用。 */
private class CycleReference(receiver: GameActivity) :
    FunctionReferenceImpl(1, receiver, GameActivity::class.java, "cycle", "cycle(I)V", 0),
    (Int) -> Any? {
    override fun invoke(p0: Int) = (receiver as GameActivity).cycle(p0)
}
