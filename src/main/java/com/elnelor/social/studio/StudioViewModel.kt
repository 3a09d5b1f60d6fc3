package com.elnelor.social.studio

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elnelor.social.R
import com.elnelor.social.i18n.L10n
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Holds the opened image, its edit document and history, and runs the load.
class StudioViewModel : ViewModel() {
    var image by mutableStateOf<StudioImage?>(null)
        private set
    var history by mutableStateOf<StudioHistory?>(null)
        private set
    var initial by mutableStateOf<StudioDoc?>(null)
        private set
    var error by mutableStateOf<String?>(null)
    var loading by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
    var tool by mutableStateOf("crop")
    var selected by mutableStateOf<String?>(null)
    var base by mutableStateOf<StudioDoc?>(null)

    private var loadJob: Job? = null

    fun open(
        context: Context,
        purpose: StudioPurpose,
        read: suspend () -> ByteArray,
    ) {
        // A second open() call is ignored while a load runs or an image is present; close() must
        // run first.
        if (image != null || loading) return
        loading = true
        error = null
        loadJob = viewModelScope.launch {
            try {
                val bytes = read()
                val decoded = StudioRenderer.load(context, bytes)
                image = decoded
                // initial, history and base all start from the same seeded document.
                val seeded = studioInitial(purpose, decoded.width, decoded.height)
                initial = seeded
                history = StudioHistory(seeded)
                base = seeded
            } catch (err: CancellationException) {
                // Cancellation is not a failure, so rethrow instead of setting an error.
                throw err
            } catch (err: OutOfMemoryError) {
                // OutOfMemoryError is not an Exception, so it needs its own catch to become a
                // message instead of crashing.
                error = L10n.text(R.string.ui_fotograf_bu_cihaz_icin_cok_buyuk_dah_66d3fe)
            } catch (err: Exception) {
                error = L10n.text(R.string.ui_fotograf_acilamadi_jpeg_png_veya_sta_2443cd)
            } finally {
                // A cancelled load leaves loading to close() and to the load opened after it.
                if (isActive) loading = false
            }
        }
    }

    // Cancels a running load and drops the image and edit state.
    fun close() {
        // Loading is cleared here at once, not by the cancelled load. The tool setting is left
        // unchanged.
        loadJob?.cancel()
        image = null
        history = null
        initial = null
        selected = null
        base = null
        error = null
        loading = false
    }

    override fun onCleared() {
        close()
    }
}
