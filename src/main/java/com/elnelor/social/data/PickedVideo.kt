package com.elnelor.social.data

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
