/*
 * Reads picked files into uploads on the IO dispatcher, then appends them only if the count and
 * size limits hold; any failure becomes an error message, and working always ends false.
 */
package com.elnelor.social.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.MailCompose
import com.elnelor.social.data.MailUpload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addPickedAttachments(selected: List<Uri>, context: Context, upload: MutableState<List<MailUpload>>, compose: MutableState<MailCompose>, error: MutableState<String>, working: MutableState<Boolean>) {
    try {
        val prepared = withContext(Dispatchers.IO) { pickedMailUploads(selected, context) }
        // Retained ids count toward the limit (null counts as 0): 3 queued + 2 picked + 6 retained
        // = 11, which exceeds 10. Queued plus picked bytes may not exceed 16777216.
        if (upload.value.size + prepared.size + (compose.value.retained?.ids?.size ?: 0) > 10 || upload.value.sumOf { it.bytes.size.toLong() } + prepared.sumOf { it.bytes.size.toLong() } > 16777216L) throw ApiException("mail_attachment_limit", 413)
        upload.value = upload.value + prepared
    } catch (caught: Exception) { error.value = caught.mailError() } finally { working.value = false }
}
