package com.elnelor.social.live

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elnelor.social.R
import com.elnelor.social.i18n.localizedString
import com.elnelor.social.ui.AppIcons
import com.elnelor.social.ui.ember
import com.elnelor.social.ui.inkSoft
import com.elnelor.social.ui.navy

/**
 * Holds the fixed lambdas for the live screens. Since they capture nothing, their content can only
 * change through the localized strings and theme colours they read.
 */
internal object ComposableSingletonsLiveScreens {
    // Cached composable lambda — allocated once, reused across recompositions.
    internal val liveEntryLabel: @Composable (RowScope.() -> Unit) = @Composable {
        // Must stay first in the row so the dot sits before the entry label. Emission order inside
        // RowScope sets the left-to-right order on screen.
        LiveDot()
        // The 8.dp spacer is the only gap between the dot and the text, because the row adds no
        // spacing of its own.
        Spacer(Modifier.size(8.dp))
        Text(
            localizedString(R.string.live_entry),
            color = navy,
            fontWeight = FontWeight.SemiBold,
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val watchLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_watch),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val emptyContent: @Composable (() -> Unit) = @Composable {
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val startEntryLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_start_entry),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val moreLabel: @Composable (RowScope.() -> Unit) = @Composable {
        // Same string as moreLabel in the gift singletons. Because it is a separate
        // object, the two "more" buttons can be changed independently.
        Text(
            localizedString(R.string.live_more),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val chatNewLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_chat_new),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val chatWritePlaceholder: @Composable (() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_chat_write),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val chatSendLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_chat_send),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val chatRemoveLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_chat_remove),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val chatMuteLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_chat_mute),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val chatKickLabel: @Composable (RowScope.() -> Unit) = @Composable {
        // Ember marks kick as the strongest moderation action in this set; remove, mute and report
        // keep the default text colour.
        Text(
            localizedString(R.string.live_chat_kick),
            color = ember,
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val chatReportLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_chat_report),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val chatCloseLabel: @Composable (RowScope.() -> Unit) = @Composable {
        // inkSoft makes the close option look quieter than the actions listed before it.
        Text(
            localizedString(R.string.live_chat_close),
            color = inkSoft,
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val openSettingsLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.call_permission_settings),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val endExistingLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_end),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val permissionAskLabel: @Composable (RowScope.() -> Unit) = @Composable {
        // White text assumes the button behind it is dark enough to read against; with a light
        // container the label would disappear.
        Text(
            localizedString(R.string.live_permission_ask),
            color = Color.White,
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val titleFieldLabel: @Composable (() -> Unit) = @Composable {
        // Label for the title field. Nothing here limits its lines, so a long translation may
        // wrap.
        Text(text = localizedString(R.string.live_field_title))
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val endLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_end),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val endConfirmTitle: @Composable (() -> Unit) = @Composable {
        // Confirmation dialog title. It uses a plain () -> Unit slot, unlike the RowScope button
        // labels.
        Text(
            localizedString(R.string.live_end_confirm_title),
            color = navy,
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val endConfirmText: @Composable (() -> Unit) = @Composable {
        Text(text = localizedString(R.string.live_end_confirm_text))
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val endConfirmLabel: @Composable (RowScope.() -> Unit) = @Composable {
        // This end label is ember, while the one in endExistingLabel uses the default colour, so
        // the end action inside the confirmation stands out.
        Text(
            localizedString(R.string.live_end),
            color = ember,
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val keepLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_keep),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val endedCloseLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_ended_close),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val leaveIcon: @Composable (() -> Unit) = @Composable {
        // The content description is the only text screen readers get for this icon-only back
        // button; removing it leaves the control unlabelled.
        Icon(
            AppIcons.Back,
            contentDescription = localizedString(R.string.live_leave),
            tint = Color.White,
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val reportLabel: @Composable (RowScope.() -> Unit) = @Composable {
        // White text, like the permission label, depends on a dark background behind it.
        Text(
            localizedString(R.string.report_action_short),
            color = Color.White,
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val retryLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.retry),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val retryWatchLabel: @Composable (RowScope.() -> Unit) = @Composable {
        // Same string as retryLabel but a separate object, so each retry button can be
        // restyled without affecting the other.
        Text(
            localizedString(R.string.retry),
        )
    }
}
