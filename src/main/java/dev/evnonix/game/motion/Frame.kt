/*
 * Holds one motion sample and derives from it the vertical and horizontal linear components, the
 * muzzle elevation, and a quiet flag that requires both low motion and low spin.
 */
package dev.evnonix.game.motion

data class Frame @JvmOverloads constructor(val ms: Long, val dt: Double, val linear: Vec, val up: Vec,
                  val right: Vec, val spin: Vec?, val measuredOrientation: Boolean = spin != null,
                  val muzzle: Vec = right * -1.0) {
    val vertical = linear.dot(up); val horizontal = (linear - up * vertical).length
    val muzzleElevation = muzzle.dot(up)
    val quiet = linear.length < 1.55 && (spin?.length ?: 0.0) < 0.75
}
