package com.elnelor.social.ui

// Default content type for the comment items: none.
object PostScreenNoContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
