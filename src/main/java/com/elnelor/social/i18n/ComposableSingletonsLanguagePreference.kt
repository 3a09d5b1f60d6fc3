/*
 * Holds two fixed composable lambdas that show the localized language title and cancel labels,
 * read through L10n.text when composed.
 */
package com.elnelor.social.i18n

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elnelor.social.R

object ComposableSingletonsLanguagePreference {
    val languageTitleText: @Composable () -> Unit = {
        Text(L10n.text(R.string.language_title))
    }
    val cancelText: @Composable RowScope.() -> Unit = {
        Text(L10n.text(R.string.cancel))
    }
}
