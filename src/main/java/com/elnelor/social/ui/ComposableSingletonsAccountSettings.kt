/*
 * Holds reusable composable lambdas, each showing one label on the account settings screens. Each
 * lambda passes a string resource id to localizedString and shows the result with Text. The lookup
 * happens each time the lambda is composed, not once when the object is created. Most lambdas take
 * a RowScope receiver to fit row-shaped content slots; two take no receiver.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elnelor.social.R
import com.elnelor.social.i18n.localizedString

/**
 * As vals in an object, each lambda is one shared instance, so callers pass the same reference on
 * every recomposition.
 */
object ComposableSingletonsAccountSettings {
    val phoneCountryLabel: @Composable () -> Unit = @Composable {
        Text(text = localizedString(R.string.phone_country))
    }
    /**
     * The body never uses RowScope; the receiver only makes the type match a RowScope content
     * slot.
     */
    val securityLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(R.string.settings_security))
    }
    val privacyLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(R.string.settings_privacy))
    }
    val notificationsLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(R.string.settings_notifications))
    }
    val walletLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(R.string.wallet_nav))
    }
    val blocksLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(R.string.blocks_nav))
    }
    val deleteSubmitLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(R.string.delete_submit))
    }
    val verifySendLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(R.string.verify_send))
    }
    val emailCancelPendingLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(R.string.email_cancel_pending))
    }
    val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(R.string.cancel))
    }
    val emailChangeLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(R.string.email_change))
    }
    val sessionRevokeLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(R.string.session_revoke))
    }
    val revokeOthersLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(R.string.security_revoke_others))
    }
    /**
     * Has no receiver, like phoneCountryLabel, so it cannot be passed where RowScope content is
     * expected.
     */
    val publicTitleLabel: @Composable () -> Unit = @Composable {
        Text(text = localizedString(R.string.privacy_public_title))
    }
    val publicConfirmLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(R.string.privacy_public_confirm))
    }
    val acceptLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(R.string.privacy_accept))
    }
    /**
     * Has the same RowScope slot type as acceptLabel, so the two are interchangeable wherever that
     * type is expected.
     */
    val rejectLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(R.string.privacy_reject))
    }
}
