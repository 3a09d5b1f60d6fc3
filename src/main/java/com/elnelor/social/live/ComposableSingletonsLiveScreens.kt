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
    internal val lambda916801319App: @Composable (RowScope.() -> Unit) = @Composable {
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
    internal val lambda125182268App: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_watch),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambda967700700App: @Composable (() -> Unit) = @Composable {
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambdaNeg1673800953App: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_start_entry),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambdaNeg151868034App: @Composable (RowScope.() -> Unit) = @Composable {
        // Same string as lambdaNeg1206941292App in the gift singletons. Because it is a separate
        // object, the two "more" buttons can be changed independently.
        Text(
            localizedString(R.string.live_more),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambdaNeg509139201App: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_chat_new),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambda1094295729App: @Composable (() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_chat_write),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambdaNeg1094266597App: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_chat_send),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambda1420177105App: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_chat_remove),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambda2072561004App: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_chat_mute),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambda2104740387App: @Composable (RowScope.() -> Unit) = @Composable {
        // Ember marks kick as the strongest moderation action in this set; remove, mute and report
        // keep the default text colour.
        Text(
            localizedString(R.string.live_chat_kick),
            color = ember,
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambdaNeg238958008App: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_chat_report),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambdaNeg403692938App: @Composable (RowScope.() -> Unit) = @Composable {
        // inkSoft makes the close option look quieter than the actions listed before it.
        Text(
            localizedString(R.string.live_chat_close),
            color = inkSoft,
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambdaNeg2100326990App: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.call_permission_settings),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambda630850924App: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_end),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambdaNeg1161428947App: @Composable (RowScope.() -> Unit) = @Composable {
        // White text assumes the button behind it is dark enough to read against; with a light
        // container the label would disappear.
        Text(
            localizedString(R.string.live_permission_ask),
            color = Color.White,
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambda1056700361App: @Composable (() -> Unit) = @Composable {
        // Label for the title field. Nothing here limits its lines, so a long translation may
        // wrap.
        Text(text = localizedString(R.string.live_field_title))
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambda129825411App: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_end),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambdaNeg465313095App: @Composable (() -> Unit) = @Composable {
        // Confirmation dialog title. It uses a plain () -> Unit slot, unlike the RowScope button
        // labels.
        Text(
            localizedString(R.string.live_end_confirm_title),
            color = navy,
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambdaNeg229634920App: @Composable (() -> Unit) = @Composable {
        Text(text = localizedString(R.string.live_end_confirm_text))
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambda1818671648App: @Composable (RowScope.() -> Unit) = @Composable {
        // This end label is ember, while the one in lambda630850924App uses the default colour, so
        // the end action inside the confirmation stands out.
        Text(
            localizedString(R.string.live_end),
            color = ember,
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambdaNeg2004939298App: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_keep),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambda100816119App: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_ended_close),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambdaNeg958473607App: @Composable (() -> Unit) = @Composable {
        // The content description is the only text screen readers get for this icon-only back
        // button; removing it leaves the control unlabelled.
        Icon(
            AppIcons.Back,
            contentDescription = localizedString(R.string.live_leave),
            tint = Color.White,
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambda1832037272App: @Composable (RowScope.() -> Unit) = @Composable {
        // White text, like the permission label, depends on a dark background behind it.
        Text(
            localizedString(R.string.report_action_short),
            color = Color.White,
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambdaNeg1457837754App: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.retry),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val lambdaNeg1800721563App: @Composable (RowScope.() -> Unit) = @Composable {
        // Same string as lambdaNeg1457837754App but a separate object, so each retry button can be
        // restyled without affecting the other.
        Text(
            localizedString(R.string.retry),
        )
    }
}
