package com.elnelor.social.ui

import androidx.compose.runtime.MutableIntState

import com.elnelor.social.data.ApiClient

/**
 * "Block" tapped on someone else's profile. Bumps the reload counter,
 * refresh()es the post list and reports the relationship change.
 */
suspend fun blockFromProfile(
    api: ApiClient,
    username: String,
    list: PostListViewModel,
    reloads: MutableIntState,
    onRelationChanged: () -> Unit,
) {
    // A failing block call skips the refresh and the callback, leaving the UI unchanged.
    api.block(username)
    reloads.intValue++
    list.refresh()
    // Runs only after the list has refreshed.
    onRelationChanged()
}
