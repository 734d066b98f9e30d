/*
 * Contract for recognisers: reset, per-frame accept, and a quiet-start flag defaulting true.
 */
package dev.evnonix.game.motion

interface GestureRule { fun reset(); fun accept(f: Frame): Boolean; val needsQuietStart get() = true }
