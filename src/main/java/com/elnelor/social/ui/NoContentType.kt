package com.elnelor.social.ui

// Default content type for lazy list items: none.
object NoContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
