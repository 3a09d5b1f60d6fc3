package com.elnelor.social.ui

import androidx.compose.runtime.MutableState

import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.UserPage

/** Loads one page of users matching the submitted query, starting at [cursor]. */
suspend fun runUserSearch(
    api: ApiClient,
    submittedState: MutableState<String>,
    cursor: String,
): UserPage = api.searchUsers(
    submittedState.value,
    cursor,
)
