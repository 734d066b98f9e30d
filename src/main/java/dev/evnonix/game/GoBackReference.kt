/*
 * Wraps a GameActivity as a no-argument function value whose every call runs that activity's
 * goBack.
 */
package dev.evnonix.game

import kotlin.jvm.internal.FunctionReferenceImpl

/** GameActivity.goBack 的绑定函数引用，供 buildView 使用。 */
private class GoBackReference(receiver: GameActivity) :
    FunctionReferenceImpl(0, receiver, GameActivity::class.java, "goBack", "goBack()V", 0),
    () -> Any? {
    override fun invoke() = (receiver as GameActivity).goBack()
}
