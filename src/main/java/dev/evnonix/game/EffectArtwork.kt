/*
 * Cuts two square tiles side by side from the middle band of a sheet, with each tile half the
 * sheet's width. It fades each tile's alpha with a radial smoothstep so the edges become
 * transparent, and get() returns a tile by the effect's tile index, which must be 0 or 1.
 */
package dev.evnonix.game

import android.graphics.Bitmap
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Feathered artwork tiles consumed by the effect stage. */
internal class EffectArtwork(sheet: Bitmap) {
    private val tiles: Array<Bitmap>

    init {
        // An odd sheet width drops the last column.
        val tile = sheet.width / 2
        val center = tile / 2f
        val area = tile * tile
        val pixels = IntArray(area)
        val lift = FloatArray(area)
        for (index in lift.indices) {
            val dx = (index % tile + 0.5f - center) / center
            val dy = (index / tile + 0.5f - center) / center
            // 1 minus distance from the centre, in radius units, divided by 0.31: zero at or
            // beyond the edge, and full strength inside 0.69 of the radius; distance 0.845 gives
            // 0.5.
            val raw = ((1f - sqrt(dx * dx + dy * dy)) / 0.31f).coerceIn(0f, 1f)
            // Smoothstep: 0.5 stays 0.5, while values near 0 or 1 flatten.
            lift[index] = raw * raw * (3f - 2f * raw)
        }
        tiles = Array(2) { column ->
            val lane = (sheet.height - tile) / 2
            sheet.getPixels(pixels, 0, tile, column * tile, lane, tile, tile)
            for (index in pixels.indices) {
                // Only the alpha byte is scaled and RGB is kept; alpha 255 at lift 0.5 becomes
                // 128.
                pixels[index] = (pixels[index].ushr(24) * lift[index]).roundToInt().shl(24) or (pixels[index] and 0x00ffffff)
            }
            Bitmap.createBitmap(pixels, tile, tile, Bitmap.Config.ARGB_8888)
        }
    }

    operator fun get(effect: SoundEffect): Bitmap = tiles[effect.tile]
}
