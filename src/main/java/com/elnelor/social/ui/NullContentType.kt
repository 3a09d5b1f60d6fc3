/*
 * Receiver lambda that ignores its receiver, even null, and returns null.
 */
package com.elnelor.social.ui

val NullContentType: Any?.() -> Any? = { null }
