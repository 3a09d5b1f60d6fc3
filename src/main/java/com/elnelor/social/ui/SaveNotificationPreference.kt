package com.elnelor.social.ui

import com.elnelor.social.data.ApiClient
import kotlinx.serialization.json.JsonPrimitive

/** Saves a single notification preference and marks the settings as saved. */
internal suspend fun saveNotificationPreference(
    key: String,
    next: Boolean,
    state: SettingsState,
    api: ApiClient,
) {
    // Only this one key is sent, and the returned settings replace the whole local copy.
    state.settings = api.updateSettings(mapOf(key to JsonPrimitive(next)))
    state.saved = true
}
