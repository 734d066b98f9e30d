/*
 * Wraps a SettingsPanel as a no-argument function value, and each call runs that panel's
 * membership method with nothing passed.
 */
package dev.evnonix.game

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to SettingsPanel.membership, used by refreshDeck. */
private class RefreshDeckMembershipReference1(receiver: SettingsPanel) :
    FunctionReferenceImpl(0, receiver, SettingsPanel::class.java, "membership", "membership()V", 0),
    () -> Any? {
    override fun invoke() = (receiver as SettingsPanel).membership()
}
