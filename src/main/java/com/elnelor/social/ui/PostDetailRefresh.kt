package com.elnelor.social.ui

// Reloads the post detail.
internal class PostDetailRefresh(private val receiver: PostDetailViewModel) : () -> Unit { override fun invoke() = receiver.refresh() }
