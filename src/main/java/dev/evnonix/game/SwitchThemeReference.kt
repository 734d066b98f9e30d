/*
 * Wraps a GameActivity as a no-argument function value that runs switchTheme, whose signature
 * string records the JVM name switchTheme$app.
 */
package dev.evnonix.game

import kotlin.jvm.internal.FunctionReferenceImpl

/** GameActivity.switchTheme 的绑定函数引用，供 buildView 使用。 */
private class SwitchThemeReference(receiver: GameActivity) :
    FunctionReferenceImpl(0, receiver, GameActivity::class.java, "switchTheme", "switchTheme\$app()V", 0),
    () -> Any? {
    override fun invoke() = (receiver as GameActivity).switchTheme()
}
