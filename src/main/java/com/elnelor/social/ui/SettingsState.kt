/*
 * Holds account settings, a load error and a saved flag as Compose state, so composables reading
 * them recompose when any changes.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.elnelor.social.data.AccountSettings

internal class SettingsState {
    var settings: AccountSettings? by mutableStateOf(null)
    var loadError: String? by mutableStateOf(null)
    var saved: Boolean by mutableStateOf(false)
}
