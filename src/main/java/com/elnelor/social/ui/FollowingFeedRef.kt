/*
 * Lets callers fetch the following feed by invoking this object with a nullable cursor.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.ApiClient

internal class FollowingFeedRef(
    private val receiver: ApiClient,
) {
    suspend operator fun invoke(cursor: String?) = receiver.followingFeed(cursor)
}
