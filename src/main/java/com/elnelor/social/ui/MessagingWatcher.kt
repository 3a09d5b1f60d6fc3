package com.elnelor.social.ui

import kotlinx.coroutines.awaitCancellation

private suspend fun runMessagingWatcher(center: MessagingCenter) {
    center.start()
    try {
        awaitCancellation()
    } finally {
        center.stop()
    }
}
