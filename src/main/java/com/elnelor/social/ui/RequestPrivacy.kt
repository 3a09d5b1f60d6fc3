/*
 * Asks setPrivacy for the given private flag, leaves seen unset, and returns the resulting
 * AccountSettings.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.AccountSettings
import com.elnelor.social.data.ApiClient

internal suspend fun requestPrivacy(
    api: ApiClient,
    next: Boolean,
): AccountSettings = api.setPrivacy(isPrivate = next)
