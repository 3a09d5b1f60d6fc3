package com.elnelor.social.ui

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.Media
import com.elnelor.social.data.Post
import com.elnelor.social.data.PostMediaInput
import com.elnelor.social.data.VideoSource
import com.elnelor.social.data.Visibility
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Upper limit on the number of photos attached to one post.
 */
const val MAX_POST_PHOTOS = 4

/**
 * Owns photo staging and the post submit. Uploads run in viewModelScope, so they outlive the
 * composer; when the VM is cleared without having posted, the staged uploads are cancelled on the
 * server.
 */
class ComposeViewModel(
    private val api: ApiClient,
    private val onUnauthorized: () -> Unit,
) : ViewModel() {
    val drafts = mutableStateListOf<PhotoDraft>()
    var overLimit by mutableStateOf(false)
        private set
    var posting by mutableStateOf(false)
        private set
    var errorCode by mutableStateOf<String?>(null)
        private set

    /** True once the server has accepted the post; after that, clearing the VM no longer cancels
     *  the staged uploads. */
    private var posted = false

    /** Key for the current post attempt. Reused until the request content changes, so a repeated
     *  submit of the same content is recognisable as the same request; regenerated when the content
     *  changes. */
    private var requestKey: String? = null
    private var requestContent: String? = null

    /** Photos waiting on the studio before they become drafts; counted against [room] by
     *  [stagePhotos]. */
    val studioQueue = mutableStateListOf<Uri>()

    /** True while a draft is uploading or photos are still waiting on the studio. */
    val uploading: Boolean
        get() = drafts.any { it.status == DraftStatus.UPLOADING } || studioQueue.isNotEmpty()

    /** True if any draft failed to upload. */
    val failed: Boolean get() = drafts.any { it.status == DraftStatus.FAILED }

    fun stagePhotos(uris: List<Uri>) {
        // Queued studio photos already claim slots. Example: room 4 with 3 queued gives capacity
        // 1, so picking 2 adds one and sets overLimit.
        val capacity = (room - studioQueue.size).coerceAtLeast(0)
        overLimit = uris.size > capacity
        studioQueue.addAll(uris.take(capacity))
    }

    /**
     * A video takes the whole post: once one is drafted no photos fit; otherwise at most four
     * drafts. Example: three photos drafted leaves room 1.
     */
    val room: Int get() = if (drafts.any { it.video }) 0 else MAX_POST_PHOTOS - drafts.size
    val canAddVideo: Boolean get() = drafts.isEmpty() && studioQueue.isEmpty()
    val hasPhotos: Boolean get() = drafts.any { it.media != null }

    /** Each source is only invoked when its draft uploads, and the built bytes are kept until the
     *  upload succeeds so a retry reuses them. Sources beyond [room] are dropped and flagged via
     *  [overLimit]. */
    fun add(sources: List<suspend () -> ByteArray>) {
        // When a video is drafted room is 0 and take receives 0; a negative room is clamped for
        // the same reason.
        if (sources.size > room) overLimit = true
        sources.take(room.coerceAtLeast(0)).forEach { source ->
            var bytes: ByteArray? = null
            var pending: (suspend () -> ByteArray)? = source
            // The built bytes are cached across attempts so a retry after a failed upload does not
            // invoke the source again; both references are released only after a successful
            // upload.
            val upload: suspend (String, (Float) -> Unit) -> Media = { key, onProgress ->
                (bytes ?: checkNotNull(pending)().also { bytes = it }).let { built ->
                    api.uploadMedia(key, built, onProgress).also {
                        bytes = null
                        pending = null
                    }
                }
            }
            val draft = PhotoDraft(UUID.randomUUID().toString(), false, upload)
            drafts.add(draft)
            start(draft)
        }
    }

    /** The source is opened on the IO dispatcher as part of the draft's upload. */
    fun addVideo(source: () -> VideoSource) {
        // A video is only accepted into an empty composer, with nothing drafted or waiting on the
        // studio.
        if (!canAddVideo) return
        val upload: suspend (String, (Float) -> Unit) -> Media = { key, onProgress ->
            api.uploadVideo(key, withContext(Dispatchers.IO) { source() }, onProgress)
        }
        val draft = PhotoDraft(UUID.randomUUID().toString(), true, upload)
        drafts.add(draft)
        start(draft)
    }

    fun retry(draft: PhotoDraft) {
        if (draft.status == DraftStatus.FAILED) start(draft)
    }

    /** Cancels the draft's upload, drops it from [drafts] and asks the server to discard what it
     *  has staged for it. */
    fun remove(draft: PhotoDraft) {
        // Cancelling first stops a running upload from writing media back onto a draft that is
        // being dropped.
        draft.job?.cancel()
        drafts.remove(draft)
        forget(draft.key)
    }

    /** Cancels the staged upload on the server in a scope detached from this VM, so it still runs
     *  after the VM is cleared; failures are ignored. */
    private fun forget(nonce: String) {
        // The scope is not tied to viewModelScope, which is already cancelled by the time
        // onCleared runs.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { runCatching { api.cancelUpload(nonce) } }
    }

    private fun start(draft: PhotoDraft) {
        draft.status = DraftStatus.UPLOADING
        draft.progress = 0f
        draft.errorCode = null
        // Only ApiException marks the draft failed; cancellation propagates so a removed draft
        // keeps its last status.
        draft.job = viewModelScope.launch {
            try {
                draft.media = draft.send(draft.key) { draft.progress = it }
                draft.status = DraftStatus.DONE
            } catch (e: ApiException) {
                // A 401 still records the error on the draft so it can be retried after
                // re-authentication.
                if (e.status == 401) onUnauthorized()
                draft.errorCode = e.code
                draft.status = DraftStatus.FAILED
            }
        }
    }

    fun post(body: String, visibility: Visibility, onPosted: (Post) -> Unit) {
        // A second tap while a request is in flight, or after the server accepted the post, is
        // ignored, so at most one create is outstanding.
        if (posting || posted) return
        val media = drafts.mapNotNull { draft -> draft.media?.let { PostMediaInput(it.id, draft.alt) } }
        // The key is derived from body, visibility and the attached media ids with alt text, so
        // any edit yields a new request key while an unchanged resubmit reuses the old one.
        val content = "$body|$visibility|$media"
        if (content != requestContent) {
            requestContent = content
            requestKey = UUID.randomUUID().toString()
        }
        val requestId = checkNotNull(requestKey)
        posting = true
        errorCode = null
        viewModelScope.launch {
            try {
                val created = api.createPost(body, visibility, media, requestId)
                // Set before onPosted so onCleared no longer cancels uploads that now belong to
                // the post.
                posted = true
                onPosted(created)
            } catch (e: ApiException) {
                if (e.status == 401) onUnauthorized() else errorCode = e.code
            } finally {
                posting = false
            }
        }
    }

    override fun onCleared() {
        // After a successful post the uploads are kept; otherwise every draft, finished or not, is
        // discarded on the server.
        if (!posted) drafts.forEach { forget(it.key) }
    }
}
