package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import com.elnelor.social.data.ApiClient

/** Deletes the account with the given password, then calls onDeleted. */
internal suspend fun confirmAccountDeletion(api: ApiClient, password: MutableState<String>, onDeleted: () -> Unit) {
    api.deleteAccount(password.value)
    // Runs only after deleteAccount returns; if that call throws, onDeleted is never reached.
    onDeleted()
}
