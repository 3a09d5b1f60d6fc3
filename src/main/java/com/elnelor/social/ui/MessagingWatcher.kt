/*
 * Starts the center, suspends until the coroutine is cancelled, then stops it in finally.
 */
package com.elnelor.social.ui

import kotlinx.coroutines.awaitCancellation

internal suspend fun runMessagingWatcher(center: MessagingCenter) {
    center.start()
    try {
        awaitCancellation()
    } finally {
        center.stop()
    }
}
