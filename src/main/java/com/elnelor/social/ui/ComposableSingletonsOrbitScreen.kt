/*
 * Keeps the Orbit screen's button and title lambdas as single shared instances exposed through
 * JvmField, and each one reads its label through L10n.text when composed.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elnelor.social.R
import com.elnelor.social.i18n.L10n

/**
 * The RowScope receiver fits it to row-scoped content slots, such as a button's.
 */
@JvmField
val orbitRefreshButtonContent: @Composable RowScope.() -> Unit = { Text(L10n.text(R.string.refresh)) }

/**
 * With no receiver, it suits plain composable slots such as a title.
 */
@JvmField
val orbitMyOrbitTitle: @Composable () -> Unit = { Text(L10n.text(R.string.ui_yorungem_9a5435)) }

@JvmField
val orbitDiscoveryOrbitTitle: @Composable () -> Unit = { Text(L10n.text(R.string.ui_kesif_yorungesi_7749dd)) }

@JvmField
val orbitRetryButtonContent: @Composable RowScope.() -> Unit = { Text(L10n.text(R.string.ui_text_0ce9380b07)) }

@JvmField
val orbitFollowButtonContent: @Composable RowScope.() -> Unit = { Text(L10n.text(R.string.ui_text_85bbd6841f)) }

/**
 * Reuses the messages_send resource, so editing that text changes this label too.
 */
@JvmField
val orbitSendButtonContent: @Composable RowScope.() -> Unit = { Text(L10n.text(R.string.messages_send)) }

@JvmField
val orbitCloseButtonContent: @Composable RowScope.() -> Unit = { Text(L10n.text(R.string.live_ended_close)) }

/**
 * Previous and next page labels live in separate resources, so each can be translated and
 * reworded on its own.
 */
@JvmField
val orbitPreviousPageButtonContent: @Composable RowScope.() -> Unit = { Text(L10n.text(R.string.photo_previous)) }

/**
 * Shares the photo_next resource with every other user of that key.
 */
@JvmField
val orbitNextPageButtonContent: @Composable RowScope.() -> Unit = { Text(L10n.text(R.string.photo_next)) }
