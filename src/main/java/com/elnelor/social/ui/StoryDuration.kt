/*
 * Reads a media item's duration in milliseconds, or null when metadata lacks it or isn't numeric.
 */
package com.elnelor.social.ui

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

internal suspend fun storyDuration(context: Context, selected: Uri): Long? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, selected)
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
    } finally {
        retriever.release()
    }
}
