package dev.evnonix.game.membership

data class License(val token: String, val id: String, val issuedAt: Long)
