package com.elnelor.social.live

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elnelor.social.R
import com.elnelor.social.i18n.localizedString
import com.elnelor.social.ui.navy

/**
 * Holds the fixed label and title lambdas used by the gift and wallet screens, so each one is
 * built once per process rather than on every recomposition.
 */
internal object ComposableSingletonsGiftScreens {
    // Cached composable lambda — allocated once, reused across recompositions.
    internal val closeLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_ended_close),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val confirmTitle: @Composable (() -> Unit) = @Composable {
        // Takes no RowScope, so it fits a plain content slot such as a dialog title. The navy
        // colour is set here and is not inherited from the caller.
        Text(
            localizedString(R.string.gift_confirm_title),
            color = navy,
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val confirmSendLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.gift_confirm_send),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val keepShortLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_keep_short),
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val summaryTitle: @Composable (() -> Unit) = @Composable {
        Text(
            localizedString(R.string.gift_summary_title),
            color = navy,
        )
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val historyTab: @Composable (() -> Unit) = @Composable {
        // maxLines = 1 stops a long translation from wrapping and making this tab taller than its
        // neighbour.
        Text(text = localizedString(R.string.wallet_tab_history), maxLines = 1)
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val receivedTab: @Composable (() -> Unit) = @Composable {
        // Capped at one line for the same reason as the history tab, so both tabs keep the same
        // height in every locale.
        Text(text = localizedString(R.string.wallet_tab_received), maxLines = 1)
    }

    // Cached composable lambda — allocated once, reused across recompositions.
    internal val moreLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            localizedString(R.string.live_more),
        )
    }
}
