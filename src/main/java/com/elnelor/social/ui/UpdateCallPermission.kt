/*
 * Sends a settings update holding only call_permission, set to the given string as a JSON string
 * primitive.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.AccountSettings
import com.elnelor.social.data.ApiClient
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun updateCallPermission(
    api: ApiClient,
    value: String,
): AccountSettings = api.updateSettings(mapOf("call_permission" to JsonPrimitive(value)))
