package com.elnelor.social.ui

import androidx.compose.runtime.MutableState

import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.MailStatus

/**
 * Same refresh as reloadFromMenu; kept separate so each caller has its own entry point.
 */
internal suspend fun reloadWithStatus(api: ApiClient, cache: MailFolderMemory, status: MutableState<MailStatus?>, folder: MutableState<String>) {
    refreshMailbox(api, cache, status, folder)
}
