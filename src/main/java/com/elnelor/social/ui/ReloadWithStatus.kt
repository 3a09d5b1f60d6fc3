package com.elnelor.social.ui

import androidx.compose.runtime.MutableState

import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.MailStatus

/**
 * Reloads the open folder and the mailbox status through refreshMailbox.
 */
internal suspend fun reloadWithStatus(api: ApiClient, cache: MailFolderMemory, status: MutableState<MailStatus?>, folder: MutableState<String>) {
    refreshMailbox(api, cache, status, folder)
}
