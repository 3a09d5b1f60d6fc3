package com.elnelor.social.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The picked image at [uri] as JPEG bytes, scaled down so neither side passes [maxSide]; an
 * image that can't be read or decoded is refused as invalid_image.
 */
suspend fun readPickedPhoto(context: Context, uri: Uri, maxSide: Int = 2_048): ByteArray = withContext(Dispatchers.IO) {
    val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        ?: throw ApiException("invalid_image", 0)
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw ApiException("invalid_image", 0)
    val scale = minOf(1f, maxSide.toFloat() / maxOf(bitmap.width, bitmap.height))
    val scaled = if (scale < 1f) {
        Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
    } else bitmap
    ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
}

/** Copies the picked video at [uri] into [dest]; returns its duration in ms (0 when unknown). */
suspend fun Context.copyPickedVideo(uri: Uri, dest: File): Int = withContext(Dispatchers.IO) {
    val copied = runCatching {
        contentResolver.openInputStream(uri)?.use { input -> dest.outputStream().use { input.copyTo(it) } }
    }.getOrNull()
    if (copied == null) throw ApiException("file_missing", 0)
    runCatching {
        MediaMetadataRetriever().run {
            try {
                setDataSource(dest.absolutePath)
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull()
            } finally {
                release()
            }
        }
    }.getOrNull() ?: 0
}
