package com.elnelor.social.push

/**
 * Process-wide visibility state: whether the UI is in the foreground and
 * which conversation is on screen.
 */
object AppVisibility {
    /**
     * Volatile so that writes from the UI thread are seen by receivers and background coroutines.
     */
    @Volatile var inForeground: Boolean = false
    @Volatile var activeConversation: String? = null
}
