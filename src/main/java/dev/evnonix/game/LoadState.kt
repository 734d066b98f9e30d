/*
 * Lists the three stages of a load: waiting, ready or failed.
 */
package dev.evnonix.game

enum class LoadState { WAITING, READY, FAILED }
