/*
 * Renders a studio preview bitmap inside a coroutine, raising previewBusy for the duration and
 * reporting failures through errorAction and session.error. After a success or a handled failure,
 * the job stays suspended until cancelled.
 */
package com.elnelor.social.studio

import android.content.Context
import android.graphics.Bitmap
import com.elnelor.social.R
import com.elnelor.social.i18n.L10n
import java.util.concurrent.CancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay

internal suspend fun previewJob(
    context: Context,
    image: StudioImage,
    doc: StudioDoc,
    session: StudioViewModel,
    previewBusy: androidx.compose.runtime.MutableState<Boolean>,
    preview: androidx.compose.runtime.MutableState<Bitmap?>,
    errorAction: androidx.compose.runtime.MutableState<String?>
) {
    try {
        previewBusy.value = true
        // A short pause first; if the job is cancelled during it, the render never starts.
        delay(40)
        preview.value = StudioRenderer.render(context, image, doc, 800)
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not caught below and reported as a preview error.
        throw e
    } catch (_: OutOfMemoryError) {
        errorAction.value = "preview"
        session.error = L10n.text(R.string.ui_onizleme_icin_yeterli_bellek_yok_ori_5f076b)
    } catch (_: Exception) {
        errorAction.value = "preview"
        session.error = L10n.text(R.string.ui_onizleme_hazirlanamadi_yeniden_deney_212841)
    } finally {
        // Cleared on success, failure and cancellation alike.
        previewBusy.value = false
    }
    // İptal edilene kadar bekle.
    awaitCancellation()
}
