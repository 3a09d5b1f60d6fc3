package com.elnelor.social.ui

/** Yükleme ilerleme oranını bekleyen mesaja yazar. */
internal fun ChatViewModel.setUploadProgress(item: PendingMessage, fraction: Float) =
    update(item.clientId) { it.copy(progress = fraction) }
