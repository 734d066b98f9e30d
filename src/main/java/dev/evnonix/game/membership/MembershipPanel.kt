/*
 * Holds the user-facing prompt about used-up trials and opening membership.
 */
package dev.evnonix.game.membership

const val LOCK_PROMPT = "试用已打完，请前往会员中心开通会员"
