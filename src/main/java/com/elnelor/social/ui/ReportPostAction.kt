/*
 * Holds one post id, so a later suspending call with a reason and text reports that post through
 * the view model's api.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.ReportReason

internal class ReportPostAction(private val app: AppViewModel, private val id: String) {
    suspend operator fun invoke(reason: ReportReason, text: String) {
        app.api.reportPost(id, reason, text)
    }
}
