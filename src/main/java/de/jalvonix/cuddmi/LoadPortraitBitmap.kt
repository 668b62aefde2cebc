/*
 * Loads a character portrait as a Compose ImageBitmap, or returns null when a custom image cannot
 * be read. Custom images come from app storage or a local URI and are downscaled so the longer
 * side is at most about 1024 pixels. Built-in portraits are cut from one shared atlas, which is
 * decoded once, and the tiles are cached under a lock on Portraits.
 */
package de.jalvonix.cuddmi

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

suspend fun loadPortraitBitmap(character: Character, context: Context) = when {
    character.image.isNotBlank() -> runCatching {
        // "private:" images live in the app's own storage; others must be local URIs.
        if (character.image.startsWith("private:")) {
            val bytes = Storage(context).photo(character.image.removePrefix("private:"))
            // The first pass reads only the dimensions; the sample size then doubles until the
            // longer side fits, so 3000 wide gives 4 (750).
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            options.inJustDecodeBounds = false
            options.inSampleSize = 1
            while (maxOf(options.outWidth, options.outHeight) / options.inSampleSize > 1_024) options.inSampleSize *= 2
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.asImageBitmap()
        } else {
            val uri = Uri.parse(character.image)
            // A disallowed scheme throws here, and runCatching turns that into null.
            require(uri.scheme in setOf("content", "file", "android.resource")) { "Es sind nur lokale Bilder erlaubt." }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
                    val scale = minOf(1f, 1_024f / maxOf(info.size.width, info.size.height))
                    decoder.setTargetSize(maxOf(1, (info.size.width * scale).toInt()), maxOf(1, (info.size.height * scale).toInt()))
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                }.asImageBitmap()
            } else {
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // The bounds pass uses up the stream, so a second stream is opened for the real
                // decode.
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
                options.inJustDecodeBounds = false
                options.inSampleSize = 1
                while (maxOf(options.outWidth, options.outHeight) / options.inSampleSize > 1_024) options.inSampleSize *= 2
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }?.asImageBitmap()
            }
        }
    }.getOrNull()
    // Built-in portraits are cut from a shared atlas and cached per tile.
    else -> synchronized(Portraits) {
        // mod keeps the tile key in 0..7 even for negative portrait values.
        Portraits.tiles.getOrPut(character.portrait.mod(8)) {
            val bitmap = Portraits.atlas ?: BitmapFactory.decodeResource(context.resources, R.drawable.bg_subscribe_ab_b_roles)
                .also { Portraits.atlas = it }
            val (left, top, width, height) = Portraits.coordinates[character.portrait.mod(8)]
            Bitmap.createBitmap(bitmap, left, top, width, height).asImageBitmap()
        }
    }
}
