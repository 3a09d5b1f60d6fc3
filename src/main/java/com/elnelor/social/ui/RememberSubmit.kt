package com.elnelor.social.ui

import androidx.compose.runtime.MutableState

import com.elnelor.social.data.ApiException

/** Runs a submit action with the shared busy/error handling: a 401 drops through to
 *  [onUnauthorized] rather than showing an error. */
suspend fun runSubmit(
    action: suspend () -> Unit,
    onUnauthorized: (() -> Unit)?,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        action()
    } catch (e: ApiException) {
        // Without an onUnauthorized handler, a 401 shows its code as an error.
        if (e.status == 401 && onUnauthorized != null) onUnauthorized() else error.value = e.code
    } finally {
        // Clears busy on success, on any caught error and on exceptions other than ApiException.
        busy.value = false
    }
}
