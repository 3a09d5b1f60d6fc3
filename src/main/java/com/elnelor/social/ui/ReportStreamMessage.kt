/*
 * Reports one message in a stream, passing id, message, reason and note unchanged to the app's
 * API.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.ReportReason

internal suspend fun reportStreamMessage(
    app: AppViewModel,
    id: String,
    message: String,
    reason: ReportReason,
    note: String,
) {
    app.api.reportStreamMessage(id, message, reason, note)
}
