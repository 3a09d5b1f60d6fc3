/*
 * Keeps notifications slot lambdas as single shared instances, exposed as static fields through
 * JvmField.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elnelor.social.R
import com.elnelor.social.i18n.localizedString

/**
 * A null content description marks the bell as decorative for accessibility.
 */
@JvmField
val notificationsBellIcon: @Composable BoxScope.() -> Unit = {
    Icon(AppIcons.Bell, null, tint = navy)
}

/**
 * The label resolves through localizedString when composed.
 */
@JvmField
val notificationsMoreButtonContent: @Composable RowScope.() -> Unit = { Text(localizedString(R.string.notifications_more)) }
