/*
 * Wraps a Bitmap; width and height are read from it live.
 */
package com.elnelor.social.studio

import android.graphics.Bitmap

data class StudioImage(val bitmap: Bitmap) {
    val width: Int get() = bitmap.width
    val height: Int get() = bitmap.height
}
