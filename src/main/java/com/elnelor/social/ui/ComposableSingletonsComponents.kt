/*
 * Holds the labels and confirm texts for deleting comments and posts and for reporting, as
 * composable lambdas stored once in object fields. Each reads its text through localizedString.
 * Lambdas with a RowScope receiver fill button content slots; the plain ones fill slots that take
 * no receiver.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.elnelor.social.R
import com.elnelor.social.i18n.localizedString

internal object ComposableSingletonsComponents {
  /**
   * Shows the same text as retryButtonContent in ComposableSingletonsApp, but is a separate
   * instance.
   */
  val retryOutlinedButton: @Composable RowScope.() -> Unit = {
      Text(text = localizedString(R.string.retry))
  }

  val commentDeleteButton: @Composable RowScope.() -> Unit = {
      Text(
        text = localizedString(R.string.comment_delete),
        color = inkSoft,
      )
  }

  val reportButton: @Composable RowScope.() -> Unit = {
      Text(
        text = localizedString(R.string.report_action),
        color = inkSoft,
      )
  }

  /**
   * Takes no receiver, so it can serve as dialog body text rather than button content.
   */
  val commentDeleteConfirmText: @Composable () -> Unit = {
      Text(text = localizedString(R.string.comment_delete_confirm))
  }

  /**
   * Only the yes label uses ember, setting the confirming choice apart from the inkSoft labels.
   */
  val postDeleteYesButton: @Composable RowScope.() -> Unit = {
      Text(
        text = localizedString(R.string.post_delete_yes),
        color = ember,
      )
  }

  val postDeleteNoButton: @Composable RowScope.() -> Unit = {
      Text(text = localizedString(R.string.post_delete_no))
  }

  val postDeleteButton: @Composable RowScope.() -> Unit = {
      Text(
        text = localizedString(R.string.post_delete),
        color = inkSoft,
      )
  }

  val postDeleteConfirmText: @Composable () -> Unit = {
      Text(text = localizedString(R.string.post_delete_confirm))
  }
}
