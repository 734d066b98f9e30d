/*
 * Maps exhibit ids and the room background of each theme to asset paths.
 */
package dev.evnonix.game

internal enum class ExhibitTheme(val title: String, private val folder: String) {
    VAULT("\u938f\u91d1\u5bc6\u5e93", "art"),
    TOY("\u8f6f\u7cd6\u73a9\u5177\u5c4b", "toy");

    fun skin(id: String) = "$folder/$id.webp"

    /**
     * VAULT's room image lies outside its folder, while TOY's lies inside it.
     */
    val room: String get() = if (this == VAULT) "vault.webp" else "$folder/room.webp"
}
