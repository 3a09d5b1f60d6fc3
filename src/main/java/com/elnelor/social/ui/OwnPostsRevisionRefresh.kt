/*
 * Refreshes a user's post list when the user is the signed-in account and the posted revision is
 * positive and not yet handled, keeping the last handled revision in the back-stack entry's saved
 * state.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavBackStackEntry
import com.elnelor.social.data.Account

/** Aynı kullanıcının postları listesini, yayın revizyonu arttığında bir kez yeniler. */
suspend fun ownPostsRevisionRefresh(
    username: String,
    account: Account,
    entry: NavBackStackEntry,
    list: PostListViewModel,
    postedRevision: MutableIntState,
) {
    if (username == account.username && signedInGraphPostedRevision(postedRevision) > 0) {
        val last = entry.savedStateHandle.get<Int>("own-posts-revision")
        // When no value is stored or the stored value differs, this revision has not been handled
        // yet. It is saved before the refresh, so a later call with the same revision skips it.
        if (last == null || last != signedInGraphPostedRevision(postedRevision)) {
            entry.savedStateHandle["own-posts-revision"] = signedInGraphPostedRevision(postedRevision)
            list.refresh()
        }
    }
}
