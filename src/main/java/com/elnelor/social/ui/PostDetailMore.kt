package com.elnelor.social.ui

// Loads the next page of the post detail.
internal class PostDetailMore(private val receiver: PostDetailViewModel) : () -> Unit { override fun invoke() = receiver.more() }
