package com.elnelor.social.ui

// Retries loading the post list.
internal class PostListRetry(private val receiver: PostListViewModel) : () -> Unit { override fun invoke() = receiver.retry() }
