package com.elnelor.social.ui

import androidx.compose.runtime.MutableState

import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.MailStatus

/**
 * Same refresh as reloadWithStatus, started from the menu.
 */
internal suspend fun reloadFromMenu(api: ApiClient, cache: MailFolderMemory, status: MutableState<MailStatus?>, folder: MutableState<String>) {
    refreshMailbox(api, cache, status, folder)
}
