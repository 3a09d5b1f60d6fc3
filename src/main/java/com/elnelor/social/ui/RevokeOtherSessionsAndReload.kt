/*
 * Sends the typed password to revokeOtherSessions, stores result.revoked, clears the password
 * field and increments the reload counter.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.elnelor.social.data.ApiClient

internal suspend fun revokeOtherSessionsAndReload(
    api: ApiClient,
    othersPassword: MutableState<String>,
    revoked: MutableState<Long?>,
    reloads: MutableIntState,
) {
    val result = api.revokeOtherSessions(othersPassword.value)
    // revoked is nullable, so a null result value is stored as is.
    revoked.value = result.revoked
    othersPassword.value = ""
    // A throw from the API call skips every update here.
    reloads.intValue++
}
