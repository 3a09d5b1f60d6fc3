/*
 * Reads the bytes of a picked photo for a URI by delegating to readPickedPhoto.
 */
package com.elnelor.social.ui

import android.content.Context
import android.net.Uri
import com.elnelor.social.data.readPickedPhoto

internal suspend fun pickedPhotoBytes(context: Context, uri: Uri): ByteArray =
    readPickedPhoto(context, uri)
