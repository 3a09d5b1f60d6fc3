/*
 * Wraps the view model's loadOlder call as a plain no-argument callback.
 */
package com.elnelor.social.ui

internal class ChatBodyLoadOlder(
    private val chat: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        chat.loadOlder()
    }
}
