package com.elnelor.social.ui

import androidx.compose.runtime.MutableState

import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.MailMessage
import com.elnelor.social.data.MailStatus

internal suspend fun moveMailAndRefresh(
    api: ApiClient,
    cache: MailFolderMemory,
    mail: MailMessage,
    folder: MutableState<String>,
    opened: MutableState<MailMessage?>,
    status: MutableState<MailStatus?>,
) {
    // A message in Junk goes back to INBOX; anywhere else it is moved to Junk.
    api.mailAction(folder.value, cache.validity, mail.uid, "move", if (folder.value == "Junk") "INBOX" else "Junk")
    // The opened message is cleared before refreshing, since the moved message no longer belongs
    // to this folder.
    opened.value = null
    refreshMailbox(api, cache, status, folder)
}
