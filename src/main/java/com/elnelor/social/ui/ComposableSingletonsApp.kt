/*
 * Keeps two composable lambdas as object fields, so each read returns the same instance: a
 * progress spinner tinted inkSoft and a retry label.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.elnelor.social.R
import com.elnelor.social.i18n.localizedString

internal object ComposableSingletonsApp {
  val loadingIndicator: @Composable () -> Unit = {
      CircularProgressIndicator(
        color = inkSoft,
      )
  }

  /**
   * The RowScope receiver lets this fill a button's content slot.
   */
  val retryButtonContent: @Composable RowScope.() -> Unit = {
      Text(text = localizedString(R.string.retry))
  }

}
