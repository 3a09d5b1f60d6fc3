package com.elnelor.social.ui

import android.content.Context
import android.net.Uri
import com.elnelor.social.data.copyPickedVideo
import java.io.File

/**
 * Copies the picked video at [uri] into the given destination file.
 */
internal class PickedVideoCopier(
    private val context: Context,
    private val uri: Uri,
) {
    /**
     * Returns whatever copyPickedVideo returns for this uri; dest is passed through unchanged.
     */
    suspend operator fun invoke(dest: File): Int = context.copyPickedVideo(uri, dest)
}
