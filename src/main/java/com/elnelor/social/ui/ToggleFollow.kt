package com.elnelor.social.ui

import androidx.compose.runtime.MutableIntState
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.Profile

// Follows the user, or unfollows / cancels a pending request, then reloads the profile.
internal suspend fun toggleFollow(
    current: Profile,
    api: ApiClient,
    username: String,
    onRelationChanged: () -> Unit,
    reloads: MutableIntState,
) {
    // Pending/following → cancel/undo; otherwise follow.
    if (current.isFollowing || current.followRequested) api.unfollow(username) else api.follow(username)
    // The reload counter rises only after the call returns. If the call throws, neither the reload
    // nor the callback runs.
    reloads.intValue = reloads.intValue + 1
    onRelationChanged()
}
