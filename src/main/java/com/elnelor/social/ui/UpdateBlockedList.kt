/*
 * Calls mailBlock with a false flag for one address, then replaces the blocked-list state with
 * what mailBlocked returns.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState

import com.elnelor.social.data.ApiClient

internal suspend fun updateBlockedList(
    api: ApiClient,
    address: String,
    blockedList: MutableState<List<String>>,
) {
    api.mailBlock(address, false)
    blockedList.value = api.mailBlocked()
}
