/*
 * Immutable three-component vector arithmetic. unit() floors the length at 0.001, so a zero vector
 * yields zero instead of dividing by zero.
 */
package dev.evnonix.game.motion

import kotlin.math.sqrt

data class Vec(val x: Double, val y: Double, val z: Double) {
    operator fun plus(v: Vec) = Vec(x + v.x, y + v.y, z + v.z)
    operator fun minus(v: Vec) = Vec(x - v.x, y - v.y, z - v.z)
    operator fun times(k: Double) = Vec(x * k, y * k, z * k)
    fun dot(v: Vec) = x * v.x + y * v.y + z * v.z
    fun cross(v: Vec) = Vec(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x)
    val length get() = sqrt(dot(this))
    fun unit() = this * (1.0 / length.coerceAtLeast(0.001))
}
