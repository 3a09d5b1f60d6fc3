/*
 * Invoking this object loads one post through ApiClient, using the given string.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.ApiClient

internal class PostRef(
    private val receiver: ApiClient,
) {
    suspend operator fun invoke(it: String) = receiver.post(it)
}
