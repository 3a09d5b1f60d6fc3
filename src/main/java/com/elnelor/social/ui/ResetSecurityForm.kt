/*
 * Changes the password using the typed current and new values, then clears all three form fields,
 * sets changed and increments the reload counter.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.elnelor.social.data.ApiClient

internal suspend fun resetSecurityForm(
    api: ApiClient,
    current: MutableState<String>,
    next: MutableState<String>,
    repeat: MutableState<String>,
    changed: MutableState<Boolean>,
    reloads: MutableIntState,
) {
    api.changePassword(current = current.value, next = next.value)
    // Clearing happens only after changePassword returns; if it throws, the typed values are kept
    // and changed is not set.
    current.value = ""
    next.value = ""
    repeat.value = ""
    changed.value = true
    reloads.intValue++
}
