package com.elnelor.social.ui

import com.elnelor.social.data.ApiClient

/**
 * Same call as PostRef, kept as a separate bound callable.
 */
internal class PostRef3(
    private val receiver: ApiClient,
) {
    suspend operator fun invoke(it: String) = receiver.post(it)
}
