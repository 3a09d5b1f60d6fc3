/*
 * Revokes one session by its id, then increments reloads; if revokeSession throws, the counter
 * stays unchanged.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableIntState

import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.SessionInfo

internal suspend fun revokeSessionAndReload(
    api: ApiClient,
    session: SessionInfo,
    reloads: MutableIntState,
) {
    api.revokeSession(session.id)
    reloads.intValue++
}
