package com.elnelor.social.ui

import androidx.compose.runtime.MutableIntState
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.UserSummary

/** Declines the user's follow request and bumps the reload counter. */
internal suspend fun rejectFollowRequest(api: ApiClient, user: UserSummary, reload: MutableIntState) {
    // The reload counter moves only after the answer succeeds; a throw leaves it unchanged.
    api.answerFollowRequest(user.username, false)
    reload.intValue += 1
}
