package com.elnelor.social.ui

/**
 * Same behaviour as ChatBodyLoadOlderFirst; each call invokes loadOlder.
 */
private class ChatBodyLoadOlderSecond(
    private val chat: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        chat.loadOlder()
    }
}
