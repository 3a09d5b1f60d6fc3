/*
 * Fetches one mail attachment's bytes from the API and writes them to a content URI the caller
 * chose. It then puts a localized confirmation into a UI message state.
 */
package com.elnelor.social.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.elnelor.social.R
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.MailAttachment
import com.elnelor.social.data.MailMessage
import com.elnelor.social.i18n.L10n

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadAttachment(
    api: ApiClient,
    mail: MailMessage,
    cache: MailFolderMemory,
    file: MailAttachment,
    folder: MutableState<String>,
    context: Context,
    uri: Uri,
    message: MutableState<String>,
) {
    val bytes = api.mailAttachment(folder.value, mail.uid, cache.validity, file.id)
    withContext(Dispatchers.IO) {
        // If the resolver returns no stream, the Elvis branch throws, so the confirmation below is
        // not set.
        context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
            ?: throw IllegalStateException("download")
    }
    message.value = L10n.text(R.string.ui_ek_sectigin_konuma_kaydedildi_dosyay_05b014)
}
