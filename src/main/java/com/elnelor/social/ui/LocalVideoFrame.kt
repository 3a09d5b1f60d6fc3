/*
 * Extracts the frame at time zero of a local video as an ImageBitmap. The retriever is released in
 * finally, and any exception or missing frame returns null.
 */
package com.elnelor.social.ui

import android.media.MediaMetadataRetriever
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal fun readLocalVideoFrame(path: String): ImageBitmap? = runCatching {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(path)
        retriever.getFrameAtTime(0)?.asImageBitmap()
    } finally {
        retriever.release()
    }
}.getOrNull()
