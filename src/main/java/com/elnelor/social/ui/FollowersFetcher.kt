package com.elnelor.social.ui

/**
 * Loads one page of the followers of [owner], starting at the given cursor.
 */
internal class FollowersFetcher(private val app: AppViewModel, private val owner: String) {
    /**
     * A null cursor is passed through unchanged to the followers request.
     */
    suspend operator fun invoke(cursor: String?) = app.api.followers(owner, cursor)
}
