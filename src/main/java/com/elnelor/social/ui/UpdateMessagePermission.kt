/*
 * Sends a one-key settings update setting message_permission to the given string, passed through
 * unchecked, and returns the AccountSettings result.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.AccountSettings
import com.elnelor.social.data.ApiClient
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun updateMessagePermission(
    api: ApiClient,
    value: String,
): AccountSettings = api.updateSettings(mapOf("message_permission" to JsonPrimitive(value)))
