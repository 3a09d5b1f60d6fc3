package com.elnelor.social.ui

import androidx.compose.runtime.MutableState

import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.UserSummary

/** Removes a member from the current user's followers and marks the row. */
suspend fun removeFollowerAndMark(
    api: ApiClient,
    user: UserSummary,
    onRelationChanged: () -> Unit,
    removedState: MutableState<Boolean>,
) {
    // If removal throws, the row is not marked and no change is reported.
    api.removeFollower(user.username)
    removedState.value = true
    onRelationChanged()
}
