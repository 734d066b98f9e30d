/*
 * Wraps a SettingsPanel as a no-argument function value that calls membership, with the same
 * target and signature as RefreshDeckMembershipReference1.
 */
package dev.evnonix.game

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to SettingsPanel.membership, used by refreshDeck. */
private class RefreshDeckMembershipReference2(receiver: SettingsPanel) :
    FunctionReferenceImpl(0, receiver, SettingsPanel::class.java, "membership", "membership()V", 0),
    () -> Any? {
    override fun invoke() = (receiver as SettingsPanel).membership()
}
