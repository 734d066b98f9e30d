/*
 * Lists the three places the player can be: the home screen, the gun deck and the effect deck.
 */
package dev.evnonix.game

enum class PlayMode { HOME, GUN, EFFECT }
