package com.elnelor.social.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.elnelor.social.R
import com.elnelor.social.i18n.L10n
import com.elnelor.social.i18n.localizedString

/**
 * Holds each composable lambda as one shared instance, so call sites reuse the same object instead
 * of allocating a new lambda on every recomposition.
 */
object ComposableSingletons {
    // Not "PhotosKt": the Compose compiler makes ComposableSingletons$PhotosKt for Photos.kt itself.
    object PhotosLabels {
        val liveEndedCloseText: @Composable (RowScope.() -> Unit) = { Text(text = L10n.text(R.string.live_ended_close), color = Color.White) }
        val nextButtonText: @Composable (RowScope.() -> Unit) = { Text(text = localizedString(R.string.photo_next), color = Color.White) }
        val closeButtonText: @Composable (RowScope.() -> Unit) = { Text(text = localizedString(R.string.photo_close), color = Color.White) }
        val photoFailedWhite: @Composable ((() -> Unit)?) -> Unit = { onRetry -> PhotoFailed(Color.White, onRetry) }
        val previousButtonText: @Composable (RowScope.() -> Unit) = { Text(text = localizedString(R.string.photo_previous), color = Color.White) }
        /**
         * Sets no color, unlike the other labels, so this text takes the button's default content
         * color.
         */
        val retryButtonText: @Composable (RowScope.() -> Unit) = { Text(text = localizedString(R.string.retry)) }
        val failedRetryButtonText: @Composable (RowScope.() -> Unit) = { Text(text = L10n.text(R.string.ui_text_0ce9380b07), color = Color.White) }
        /**
         * Draws the same failure view as photoFailedWhite, tinted inkSoft for light backgrounds.
         */
        val photoFailedInkSoft: @Composable ((() -> Unit)?) -> Unit = { onRetry -> PhotoFailed(inkSoft, onRetry) }
        /**
         * Takes a nullable retry callback; when it is null only the message shows, with no button.
         */
        val photoUnavailableColumn: @Composable ((() -> Unit)?) -> Unit = { onRetry ->
            Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(text = L10n.text(R.string.ui_fotograf_artik_kullanilamiyor_veya_y_d6519a), color = Color.White)
                if (onRetry != null) {
                    // Reuses the shared failedRetryButtonText lambda, so the retry label stays
                    // white like the message above it.
                    TextButton(onClick = onRetry, content = failedRetryButtonText)
                }
            }
        }
    }
}
