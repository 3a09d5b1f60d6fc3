package com.elnelor.social.ui

import com.elnelor.social.data.ApiClient

// Opens the conversation with the user and passes its id on.
internal suspend fun openChat(onOpenChat: (String) -> Unit, api: ApiClient, username: String) {
    // The callback gets only the conversation id and is skipped if opening fails.
    onOpenChat(api.openConversation(username).id)
}
