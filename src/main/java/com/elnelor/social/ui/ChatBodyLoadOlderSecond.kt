package com.elnelor.social.ui

/**
 * Same behaviour as ChatBodyLoadOlderFirst; each call invokes loadOlder.
 */
internal class ChatBodyLoadOlderSecond(
    private val chat: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        chat.loadOlder()
    }
}
