/*
 * Runs the given suspend call, stores its settings in state, then marks the state saved.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.AccountSettings

internal suspend fun loadAndMarkSaved(
    state: SettingsState,
    call: suspend () -> AccountSettings,
) {
    state.settings = call()
    // Reached only if call() returns normally, so an exception leaves both settings and saved
    // unchanged.
    state.saved = true
}
