/*
 * Three composables render the call-permission prompt's localized texts: the title in navy, and
 * settings and close labels that can only be called inside a RowScope.
 */
package com.elnelor.social.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elnelor.social.R
import com.elnelor.social.i18n.localizedString
import com.elnelor.social.ui.navy

@Composable
internal fun permissionTitleText() = Text(localizedString(R.string.call_permission_title), color = navy)

@Composable
internal fun RowScope.permissionSettingsText() = Text(localizedString(R.string.call_permission_settings))

@Composable
internal fun RowScope.permissionCloseText() = Text(localizedString(R.string.call_permission_close))
