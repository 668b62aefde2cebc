/*
 * Holds one shared atlas bitmap, a map of image tiles keyed by integer, and the pixel rectangles
 * of eight portraits in the atlas.
 */
package de.jalvonix.cuddmi

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap

internal object Portraits {
    /**
     * Starts null, so code reading it has to handle a missing atlas.
     */
    var atlas: Bitmap? = null
    val tiles = mutableMapOf<Int, ImageBitmap>()

    /** Top-left and size of the eight portraits in the atlas. */
    val coordinates = listOf(
        intArrayOf(12, 12, 210, 365),
        intArrayOf(260, 14, 211, 365),
        intArrayOf(750, 14, 213, 365),
        intArrayOf(1000, 15, 208, 365),
        intArrayOf(15, 415, 208, 365),
        intArrayOf(260, 415, 210, 365),
        intArrayOf(750, 415, 211, 365),
        intArrayOf(1000, 415, 208, 365)
    )
}
