/*
 * Wraps a GameActivity as a no-argument function value that calls goBack, with the same target and
 * signature as GoBackReference.
 */
package dev.evnonix.game

import kotlin.jvm.internal.FunctionReferenceImpl

/** GameActivity.goBack 的绑定函数引用，供 buildView 使用。 */
private class LeaveLoadingGoBackReference(receiver: GameActivity) :
    FunctionReferenceImpl(0, receiver, GameActivity::class.java, "goBack", "goBack()V", 0),
    () -> Any? {
    override fun invoke() = (receiver as GameActivity).goBack()
}
