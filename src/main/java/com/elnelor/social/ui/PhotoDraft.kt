package com.elnelor.social.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.elnelor.social.data.Media

import kotlinx.coroutines.Job

/** One attachment's upload state; [media] is set once uploaded. */
class PhotoDraft(
    val key: String,
    val video: Boolean,
    /** Uploads and returns the Media, reporting progress. */
    internal val send: suspend (String, (Float) -> Unit) -> Media,
) {
    /**
     * Compose state, so the tile recomposes when an upload advances, fails or finishes.
     */
    var status: DraftStatus by mutableStateOf(DraftStatus.UPLOADING)
    var progress: Float by mutableFloatStateOf(0f)
    var errorCode: String? by mutableStateOf(null)
    var media: Media? by mutableStateOf(null)

    /** Optional per-photo description. */
    var alt: String by mutableStateOf("")

    // The running upload.
    internal var job: Job? = null
}
