/*
 * A callable visible only in this file that fetches notifications from ApiClient and needs a
 * non-null cursor.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.ApiClient

private class NotificationsRef(
    private val receiver: ApiClient,
) {
    suspend operator fun invoke(cursor: String) = receiver.notifications(cursor)
}
