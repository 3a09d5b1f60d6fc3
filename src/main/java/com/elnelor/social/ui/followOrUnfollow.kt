/*
 * Toggles whether the viewer follows a member by calling follow or unfollow, then stores the new
 * relation and notifies the caller.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState

import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.UserSummary

suspend fun followOrUnfollow(
    api: ApiClient,
    user: UserSummary,
    onRelationChanged: () -> Unit,
    state: MutableState<String>,
) {
    // Any state other than "none", including "requested", takes the unfollow branch.
    val next = if (state.value == "none") {
        val outcome = api.follow(user.username)
        if (outcome.requested) "requested" else "following"
    } else {
        api.unfollow(user.username)
        "none"
    }
    state.value = next
    onRelationChanged()
}
