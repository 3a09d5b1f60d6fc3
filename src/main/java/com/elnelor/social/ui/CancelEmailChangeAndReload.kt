package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import com.elnelor.social.data.Account
import com.elnelor.social.data.ApiClient

/** Cancels the pending email change and reloads the account. */
internal suspend fun cancelEmailChangeAndReload(api: ApiClient, onAccount: (Account) -> Unit, sent: MutableState<Boolean>) {
    api.cancelEmailChange()
    // The account is fetched again after cancelling, so the caller sees the server's state.
    onAccount(api.me())
    sent.value = false
}
