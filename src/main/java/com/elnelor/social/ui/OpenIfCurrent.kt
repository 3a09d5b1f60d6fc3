/*
 * Opens a message by uid only when the cached folder validity still matches the validity captured
 * earlier. On a mismatch, it shows a localized error instead of calling openMail.
 */
package com.elnelor.social.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.elnelor.social.R
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.MailMessage
import com.elnelor.social.data.MailStatus
import com.elnelor.social.i18n.L10n

internal suspend fun openIfCurrent(
    initialValidity: Long?,
    cache: MailFolderMemory,
    initialUid: Long,
    api: ApiClient,
    context: Context,
    folder: MutableState<String>,
    opened: MutableState<MailMessage?>,
    status: MutableState<MailStatus?>,
    error: MutableState<String>,
) {
    // A changed folder validity means the uid may no longer point to the same message
    if (initialValidity != null && initialValidity != cache.validity) {
        // This returns before openMail, so opened and status keep their old values. A null
        // initialValidity never reaches this line, so it skips the check.
        error.value = L10n.text(R.string.ui_posta_klasoru_degisti_iletiyi_gelen__a3e2f5)
        return
    }
    openMail(api, cache, context, folder, opened, status, initialUid)
}
