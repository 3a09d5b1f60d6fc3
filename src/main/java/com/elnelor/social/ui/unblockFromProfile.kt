package com.elnelor.social.ui

import androidx.compose.runtime.MutableIntState

import com.elnelor.social.data.ApiClient

/**
 * "Unblock" tapped on a member's profile. Bumps the reload counter and
 * refresh()es the post list.
 */
suspend fun unblockFromProfile(
    api: ApiClient,
    username: String,
    list: PostListViewModel,
    reloads: MutableIntState,
) {
    // If unblock throws, the counter and list stay untouched, so the profile keeps showing the
    // block.
    api.unblock(username)
    reloads.intValue++
    list.refresh()
}
