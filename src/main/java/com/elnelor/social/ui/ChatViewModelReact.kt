/*
 * Toggles the user's emoji reaction on a message through the API, then replaces that message's
 * local reactions with the set the server returns; API failures set an error code.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.ApiException
import com.elnelor.social.data.ChatMessage

/** Tepki ekle/kaldır: yanıttan gelen sunucu sahipli anlık görünümle uzlaşılır. */
internal suspend fun ChatViewModel.react(mine: String?, emoji: String, message: ChatMessage) {
    try {
        // Choosing the emoji already held removes it, and any other emoji is sent as the new
        // reaction.
        val answer =
            if (mine == emoji) api.unreact(conversationId, message.seq)
            else api.react(conversationId, message.seq, emoji)
        setReactions(message.seq, answer.reactions)
    } catch (e: ApiException) {
        // A 401 also calls onUnauthorized before the error code is stored.
        if (e.status == 401) onUnauthorized()
        actionError = e.code
    }
}
