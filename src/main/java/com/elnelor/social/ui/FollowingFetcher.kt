/*
 * Calls app.api.following for owner, passing the caller's cursor through unchanged.
 */
package com.elnelor.social.ui

internal class FollowingFetcher(private val app: AppViewModel, private val owner: String) {
    suspend operator fun invoke(cursor: String?) = app.api.following(owner, cursor)
}
