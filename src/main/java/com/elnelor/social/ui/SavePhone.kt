package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import com.elnelor.social.data.Account
import com.elnelor.social.data.ApiClient

/** Saves a new number; the current password is sent only when a number is already set. */
internal suspend fun savePhone(
    onAccount: (Account) -> Unit,
    api: ApiClient,
    has: Boolean,
    country: MutableState<String>,
    number: MutableState<String>,
    password: MutableState<String>,
    editing: MutableState<Boolean>,
    saved: MutableState<Boolean>,
) {
    // Without a saved number, null goes instead of the password; setPhone's returned account
    // reaches onAccount.
    onAccount(api.setPhone(joinPhone(country.value, number.value), if (has) password.value else null))
    // Clearing and closing the editor happen only after setPhone succeeds, so failures keep the
    // input.
    password.value = ""
    editing.value = false
    saved.value = true
}
