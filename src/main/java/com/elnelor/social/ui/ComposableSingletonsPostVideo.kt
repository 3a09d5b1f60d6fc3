/*
 * Holds three composable label lambdas, each showing a localized string: two white labels that
 * need a Row receiver, and one semibold label that needs none.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.elnelor.social.R
import com.elnelor.social.i18n.localizedString

/**
 * Because these lambdas are properties of an object, each one is created once and the same
 * instance is reused wherever the label appears.
 */
object ComposableSingletonsPostVideo {
    // Close button label
    internal val closeText: @Composable RowScope.() -> Unit = {
        Text(localizedString(R.string.photo_close), color = Color.White)
    }

    // Label shown while the video is processing
    internal val processingText: @Composable () -> Unit = {
        Text(localizedString(R.string.video_processing), fontWeight = FontWeight.SemiBold)
    }

    // Fullscreen button label
    internal val fullScreenText: @Composable RowScope.() -> Unit = {
        Text(localizedString(R.string.video_fullscreen), color = Color.White)
    }
}
