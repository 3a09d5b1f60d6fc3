/*
 * Asks the API to trash one message in the current folder, clears the opened message, then
 * refreshes the mailbox status.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState

import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.MailMessage
import com.elnelor.social.data.MailStatus

internal suspend fun trashMailAndRefresh(
    api: ApiClient,
    cache: MailFolderMemory,
    mail: MailMessage,
    folder: MutableState<String>,
    opened: MutableState<MailMessage?>,
    status: MutableState<MailStatus?>,
) {
    // If this call throws, the opened message stays set and no refresh runs.
    api.mailAction(folder.value, cache.validity, mail.uid, "trash")
    opened.value = null
    refreshMailbox(api, cache, status, folder)
}
