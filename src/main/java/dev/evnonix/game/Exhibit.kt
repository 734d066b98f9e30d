/*
 * Holds one exhibit's data, including the art's scale, the muzzle point, its tilt, volumes and the
 * JSON look for flashes.
 */
package dev.evnonix.game

import org.json.JSONObject

internal data class Exhibit(
    val id: String,
    val name: String,
    val gesture: String,
    val capacity: Int,
    val scale: Float,
    val x: Float,
    val y: Float,
    val tilt: Float,
    val volume: Float,
    val reload: Boolean,
    val reloadVolume: Float,
    val look: JSONObject,
    val credits: String,
    val english: String,
    val group: String,
    val description: String,
    val recording: String,
) {
    /**
     * True for exactly two gesture strings.
     */
    val usesLift: Boolean get() = gesture == "lift" || gesture == "pistolLift"
}
