package com.elnelor.social.ui

// Loads the next page of posts.
internal class PostListMore(private val receiver: PostListViewModel) : () -> Unit { override fun invoke() = receiver.more() }
