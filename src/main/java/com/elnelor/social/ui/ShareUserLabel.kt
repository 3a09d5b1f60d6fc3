/*
 * Renders the display name, then the @-prefixed username, in one Text, e.g. "Dev Team @devteam".
 */
package com.elnelor.social.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elnelor.social.data.UserSummary

@Composable
internal fun RowScope.ShareUserLabel(user: UserSummary) {
    Text("${user.displayName} @${user.username}")
}
