/*
 * Refreshes the folder cache for the folder name the state holds when this is called.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState

import com.elnelor.social.data.ApiClient

internal suspend fun reloadFolder(cache: MailFolderMemory, api: ApiClient, folder: MutableState<String>) {
    cache.refresh(api, folder.value)
}
