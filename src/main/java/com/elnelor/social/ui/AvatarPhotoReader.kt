package com.elnelor.social.ui

import android.content.Context
import android.net.Uri
import com.elnelor.social.data.readPickedPhoto

// Reads the picked avatar photo through the application context, capped at 2048.
internal suspend fun readAvatarPhoto(context: Context, uri: Uri): ByteArray {
    // The application context is passed so the read does not hold on to an activity context.
    return readPickedPhoto(
        context.applicationContext,
        uri,
        2_048,
    )
}
