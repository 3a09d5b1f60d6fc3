/*
 * Decodes raw bytes into a Compose bitmap, returning null when BitmapFactory cannot decode them.
 */
package com.elnelor.social.ui

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal suspend fun decodeUncachedSocialPhoto(data: ByteArray): ImageBitmap? =
    BitmapFactory.decodeByteArray(data, 0, data.size)?.asImageBitmap()
