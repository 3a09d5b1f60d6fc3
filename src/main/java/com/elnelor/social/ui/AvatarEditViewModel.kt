package com.elnelor.social.ui

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elnelor.social.data.Account
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.decodeUprightPreview
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Avatar editor. A picked image is decoded upright into [preview] so
 * pan/zoom can pick a square crop, which is uploaded with the source bytes.
 *
 * Auth failures route up through [onUnauthorized]; other API errors are
 * exposed as codes in [errorCode].
 */
class AvatarEditViewModel(
    private val api: ApiClient,
    private val onSaved: (Account) -> Unit,
    private val onUnauthorized: () -> Unit,
) : ViewModel() {
    /** The chosen image bytes, uploaded with the crop by [save]. */
    private var bytes: ByteArray? = null
    var preview: Bitmap? by mutableStateOf(null)
        private set

    /** Square side = min(w, h) / zoom. */
    var zoom by mutableFloatStateOf(1f)
    /** Position within the available slack; 0.5 = centered. */
    var panX by mutableFloatStateOf(0.5f)
    var panY by mutableFloatStateOf(0.5f)
    var progress by mutableStateOf<Float?>(null)
        private set
    var errorCode by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        private set

    /** Source bytes of the current pick for the studio; [studioKey] is
     *  fresh for each pick. */
    var studioSource: ByteArray? by mutableStateOf(null)
        private set
    var studioKey: String by mutableStateOf("")
        private set

    private var job: Job? = null

    /** Crop side (px, source dims). */
    fun side(image: Bitmap) = minOf(image.width, image.height) / zoom
    /**
     * Pan scales the slack, so any pan in 0..1 with zoom >= 1 keeps the square inside the image.
     */
    fun left(image: Bitmap) = (image.width - side(image)) * panX
    fun top(image: Bitmap) = (image.height - side(image)) * panY

    fun choose(read: suspend () -> ByteArray) {
        errorCode = null
        viewModelScope.launch {
            try {
                val data = read()
                // Decode before touching any state, so an unreadable pick throws here and leaves
                // the previous preview, bytes and studio source in place.
                val decoded = decodeUprightPreview(data)
                    ?: throw ApiException("invalid_image", 0)
                studioSource = data // the source for the studio
                studioKey = UUID.randomUUID().toString()
                bytes = data
                preview = decoded
                // A new image starts uncropped and centered, whatever the last pick's pan and zoom
                // were.
                zoom = 1f
                panX = 0.5f
                panY = 0.5f
            } catch (e: ApiException) {
                errorCode = e.code
            }
        }
    }

    /** Drops the current pick. */
    fun discard() {
        preview = null
        studioSource = null
        bytes = null
        errorCode = null
    }

    /** Uploads bytes edited in the studio without a crop (identity rect).
     *  API errors are reported and then rethrown to the caller. */
    suspend fun saveEdited(edited: ByteArray) {
        progress = 0f
        errorCode = null
        try {
            val account = api.setAvatar(edited, 0f, 0f, 1f) { progress = it }
            discard()
            onSaved(account)
        } catch (e: ApiException) {
            // A 401 goes only to onUnauthorized; errorCode stays null.
            if (e.status == 401) onUnauthorized() else errorCode = e.code
            // The caller gets the error too, after errorCode or onUnauthorized has been set.
            throw e
        } finally {
            progress = null
        }
    }

    fun save() {
        // Without both a preview and its bytes there is nothing to upload, so save is a no-op.
        val image = preview ?: return
        val current = bytes ?: return
        errorCode = null
        progress = 0f
        job = viewModelScope.launch {
            try {
                val account = api.setAvatar(
                    current,
                    x = left(image) / image.width,
                    y = top(image) / image.height,
                    width = 1f / zoom,
                ) { progress = it }
                // Clear the pick before onSaved, so the saved image is not shown as still pending.
                discard()
                onSaved(account)
            } catch (e: ApiException) {
                if (e.status == 401) onUnauthorized() else errorCode = e.code
            } finally {
                progress = null
            }
        }
    }

    fun cancelUpload() {
        // Cancellation is not an ApiException, so errorCode is left alone, but save's finally
        // still clears progress.
        job?.cancel()
    }

    fun remove() {
        errorCode = null
        busy = true
        viewModelScope.launch {
            try {
                onSaved(api.removeAvatar())
            } catch (e: ApiException) {
                if (e.status == 401) onUnauthorized() else errorCode = e.code
            } finally {
                busy = false
            }
        }
    }
}
