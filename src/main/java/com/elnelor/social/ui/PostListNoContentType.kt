package com.elnelor.social.ui

// Default content type for the post list items: none.
object PostListNoContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
