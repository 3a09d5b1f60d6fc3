/*
 * Wraps an ApiClient so the discover call can be invoked like a function with a nullable cursor.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.ApiClient

internal class DiscoverFeedRef(
    private val receiver: ApiClient,
) {
    suspend operator fun invoke(cursor: String?) = receiver.discover(cursor)
}
