/*
 * Makes the account public with seen set to true in one setPrivacy call, and returns what that
 * call returns.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.AccountSettings
import com.elnelor.social.data.ApiClient

internal suspend fun applyPrivacyDefaults(
    api: ApiClient,
): AccountSettings = api.setPrivacy(isPrivate = false, seen = true)
