/*
 * Replaces the blocked-list Compose state with the list returned by api.mailBlocked().
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState

import com.elnelor.social.data.ApiClient

internal suspend fun loadBlockedList(api: ApiClient, blockedList: MutableState<List<String>>) {
    blockedList.value = api.mailBlocked()
}
