package family.mesh.ui

import android.graphics.Bitmap
import android.net.Uri

/**
 * Decodes the image at [uri] into a software bitmap, scaled down so its long
 * edge is at most 1440px, and re-encodes it as JPEG at quality 88. Fails if
 * encoding fails or the result is larger than 8 MB.
 */
internal fun MainViewModel.decodeAvatarJpeg(uri: Uri): ByteArray {
    // Scale down in the decoder itself, keeping the aspect ratio, so oversized
    // images are never decoded at full size.
    val bitmap = android.graphics.ImageDecoder.decodeBitmap(
        android.graphics.ImageDecoder.createSource(context.contentResolver, uri),
    ) { decoder, info, _ ->
        decoder.allocator = android.graphics.ImageDecoder.ALLOCATOR_SOFTWARE
        // For example, 4000×3000 gives scale 0.36 and a 1440×1080 target. Images whose long edge
        // is 1440 or less keep their size.
        val sourceWidth = info.size.width
        val sourceHeight = info.size.height
        val longEdge = maxOf(sourceWidth, sourceHeight)
        val targetLongEdge = 1440
        if (longEdge > targetLongEdge) {
            val scale = targetLongEdge.toFloat() / longEdge.toFloat()
            // Truncation can reach zero on thin images: 3000×1 scales its height to 0.36. The
            // clamp keeps it at 1.
            val targetWidth = (sourceWidth * scale).toInt().coerceAtLeast(1)
            val targetHeight = (sourceHeight * scale).toInt().coerceAtLeast(1)
            decoder.setTargetSize(targetWidth, targetHeight)
        }
    }
    val out = java.io.ByteArrayOutputStream().use { stream ->
        check(bitmap.compress(Bitmap.CompressFormat.JPEG, 88, stream)) { "Не удалось подготовить фотографию" }
        stream.toByteArray()
    }
    // The limit applies to the encoded JPEG bytes, not to the source file.
    check(out.size <= 8 * 1024 * 1024) { "Фотография должна быть меньше 8 МБ" }
    return out
}
