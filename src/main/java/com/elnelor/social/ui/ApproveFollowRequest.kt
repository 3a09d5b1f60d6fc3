package com.elnelor.social.ui

import androidx.compose.runtime.MutableIntState
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.UserSummary

/** Accepts the user's follow request and bumps the reload counter. */
internal suspend fun approveFollowRequest(api: ApiClient, user: UserSummary, reload: MutableIntState) {
    // The reload counter moves only after the answer succeeds; a throw leaves it unchanged.
    api.answerFollowRequest(user.username, true)
    reload.intValue += 1
}
