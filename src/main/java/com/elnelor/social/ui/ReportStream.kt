/*
 * Sends a stream report, with its reason and note, through the app's API.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.ReportReason

internal suspend fun reportStream(
    app: AppViewModel,
    id: String,
    reason: ReportReason,
    note: String,
) {
    app.api.reportStream(id, reason, note)
}
