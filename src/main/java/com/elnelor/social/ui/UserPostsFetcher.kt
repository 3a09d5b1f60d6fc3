/*
 * Calls app.api.userPosts for username, forwarding the given cursor unchanged.
 */
package com.elnelor.social.ui

internal class UserPostsFetcher(private val app: AppViewModel, private val username: String) {
    suspend operator fun invoke(cursor: String?) = app.api.userPosts(username, cursor)
}
