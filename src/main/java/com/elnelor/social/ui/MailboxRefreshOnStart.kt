package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.MailStatus

/**
 * On start this only delegates to refreshMailbox with the same state.
 */
internal suspend fun refreshOnStart(api: ApiClient, cache: MailFolderMemory, status: MutableState<MailStatus?>, folder: MutableState<String>) { refreshMailbox(api, cache, status, folder) }
