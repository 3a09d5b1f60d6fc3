/*
 * Holds ready-made composable lambdas that screens pass into content slots instead of writing them
 * inline at each call site. Each val is created once when the object is first used, so every
 * caller gets the same lambda reference on every composition. The receiver type matches the slot
 * it fits: RowScope for Material3 button content, LazyItemScope for a lazy-list item, and no
 * receiver for plain icon, title and tab slots. Label text is not stored; it is looked up from
 * string resources through localizedString or L10n.text each time the lambda runs.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.elnelor.social.R
import com.elnelor.social.i18n.localizedString

/**
 * Shared composable lambdas used by the app's screens.
 */
object ComposableSingletonsScreens {
    /**
     * Draws nothing; a single shared no-op instance for any slot of plain composable type.
     */
    internal val emptyContent: @Composable () -> Unit = { -> }

    /**
     * The content description comes from a localized string, so screen readers announce the icon
     * even though it has no visible text; tint is navy.
     */
    internal val backIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = AppIcons.Back,
            contentDescription = localizedString(resource = R.string.back),
            tint = navy,
        )
    }

    /**
     * The RowScope receiver matches the content parameter of Material3 Button and TextButton, so
     * this and the other RowScope labels can be passed there directly.
     */
    internal val registerText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.nav_register))
    }

    internal val loginText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.nav_login))
    }

    internal val loginSubmitText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.login_submit))
    }

    internal val forgotPasswordText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.forgot_link))
    }

    internal val createAccountText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.register_submit))
    }

    internal val loadMoreText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.feed_more))
    }

    /**
     * All three tab callbacks are empty, so tapping a tab in this bar does nothing; remember keeps
     * the same empty lambda instances across recompositions instead of building new ones on each
     * pass.
     */
    internal val messagesBottomBar: @Composable () -> Unit = @Composable {
        MainBottomBar(
            selected = MainTab.MESSAGES,
            onFeed = remember { {} },
            onMessages = remember { {} },
            onAccount = remember { {} },
        )
    }

    /**
     * Same icon as searchIcon below, but announced with a different string resource.
     */
    internal val messagesSearchIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = AppIcons.Search,
            contentDescription = localizedString(resource = R.string.messages_search_open),
            tint = navy,
        )
    }

    internal val markAllReadText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.notifications_mark_all))
    }

    /**
     * The heading semantics mark the wordmark as a heading for accessibility services; the
     * positional true is forwarded to ElnelorWordmark as is.
     */
    internal val wordmarkHeading: @Composable () -> Unit = @Composable {
        ElnelorWordmark(modifier = Modifier.semantics { heading() }, true)
    }

    internal val searchIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = AppIcons.Search,
            contentDescription = localizedString(resource = R.string.nav_search),
            tint = navy,
        )
    }

    /**
     * No receiver, unlike the RowScope labels, so this and discoverText fit slots typed as plain
     * composable lambdas.
     */
    internal val followingText: @Composable () -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.feed_following))
    }

    internal val discoverText: @Composable () -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.feed_discover))
    }

    internal val commentText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.comment_submit))
    }

    internal val moreCommentsText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.comment_more))
    }

    internal val postText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.composer_submit))
    }

    internal val retryText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.retry))
    }

    internal val choosePhotoText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.avatar_choose))
    }

    /**
     * Reads its text with L10n.text by resource id rather than localizedString, as do the next
     * three values.
     */
    internal val removePhotoWarning: @Composable () -> Unit = @Composable {
        Text(text = com.elnelor.social.i18n.L10n
            .text(id = R.string.ui_profil_fotografiniz_hesabinizdan_kal_bbfa44))
    }

    /**
     * Tinted ember; the other labels in this object use the default text colour, apart from
     * noBlocksText.
     */
    internal val removePhotoText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = com.elnelor.social.i18n.L10n
            .text(id = R.string.photo_remove),
            color = ember)
    }

    internal val cancelText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = com.elnelor.social.i18n.L10n
            .text(id = R.string.call_cancel))
    }

    internal val removePhotoTitle: @Composable () -> Unit = @Composable {
        Text(text = com.elnelor.social.i18n.L10n
            .text(id = R.string.ui_profil_fotografi_kaldirilsin_mi_f7b2bf))
    }

    internal val signOutText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.nav_logout))
    }

    internal val sendMessageText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.messages_send))
    }

    /**
     * The icon has a null description because the text beside it already names the action. The row
     * that receives this content places the 18 dp icon, a 6 dp gap and then the label from left to
     * right.
     */
    internal val editProfileIcon: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            imageVector = AppIcons.Pencil,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(width = 6.dp))
        Text(text = localizedString(resource = R.string.profile_edit))
    }

    internal val accountText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.account_title))
    }

    internal val unblockText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.block_undo))
    }

    internal val blockText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.block_action))
    }

    internal val reportText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.report_action))
    }

    /**
     * Confirm and cancel labels for blocking, read from their own block_yes and block_no resources
     * rather than the general cancelText.
     */
    internal val blockConfirmText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.block_yes))
    }

    internal val blockCancelText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.block_no))
    }

    internal val saveText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.save))
    }

    internal val sendLinkText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.forgot_submit))
    }

    /**
     * LazyItemScope receiver so it can be handed straight to a lazy list's item call; drawn in the
     * softer inkSoft colour.
     */
    internal val noBlocksText: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            text = localizedString(resource = R.string.blocks_empty),
            color = inkSoft,
        )
    }

    internal val sendReportText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.report_submit))
    }

    /**
     * Label-only button content, like the other RowScope values in this object.
     */
    internal val removeFollowerText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.follower_remove))
    }

    /**
     * Search submit label; separate from the search icon's own content description above.
     */
    internal val searchText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.search_submit))
    }
}
