package com.elnelor.social.push

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elnelor.social.R
import com.elnelor.social.i18n.localizedString

/**
 * Held as a top-level value so every caller shares one lambda instance; the RowScope receiver lets
 * it drop straight into a Button or other row-scoped content slot.
 */
internal val openSettingsContent: @Composable RowScope.() -> Unit = {
    Text(localizedString(R.string.push_open_settings))
}

internal val openMessagesChannelContent: @Composable RowScope.() -> Unit = {
    Text(localizedString(R.string.push_open_messages_channel))
}

internal val openCallsChannelContent: @Composable RowScope.() -> Unit = {
    Text(localizedString(R.string.push_open_calls_channel))
}

/**
 * The label is looked up through localizedString on each composition, so it follows the current
 * locale.
 */
internal val fullScreenSettingsContent: @Composable RowScope.() -> Unit = {
    Text(localizedString(R.string.push_full_screen_settings))
}
