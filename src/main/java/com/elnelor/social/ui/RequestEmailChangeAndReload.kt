/*
 * Submits the email change, passes the refetched account to onAccount, then resets the form; if
 * either call throws, none of the state below is changed.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import com.elnelor.social.data.Account
import com.elnelor.social.data.ApiClient

/** Requests the change with the account password, then reloads the account. */
internal suspend fun requestEmailChangeAndReload(
    api: ApiClient,
    onAccount: (Account) -> Unit,
    email: MutableState<String>,
    password: MutableState<String>,
    editing: MutableState<Boolean>,
    sent: MutableState<Boolean>,
) {
    api.requestEmailChange(email.value, password.value)
    onAccount(api.me())
    // The password is cleared only after both calls succeed.
    password.value = ""
    editing.value = false
    sent.value = true
}
