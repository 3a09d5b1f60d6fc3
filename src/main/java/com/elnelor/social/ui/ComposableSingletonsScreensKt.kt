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
 * Shared composable lambdas used by the screens in `Screens.kt`.
 */
object `ComposableSingletons$ScreensKt` {
    /**
     * This empty content is held once in this object, so every caller reuses the same lambda
     * instance instead of allocating a new one per composition.
     */
    internal val `lambda$937399007`: @Composable () -> Unit = { -> }

    internal val `lambda$1164660810`: @Composable () -> Unit = { -> }

    internal val `lambda$151501299`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = AppIcons.Back,
            contentDescription = localizedString(resource = R.string.back),
            tint = navy,
        )
    }

    /**
     * The RowScope receiver matches row-shaped content slots such as button content, so each entry
     * of this type can be passed directly as that slot.
     */
    internal val `lambda$-1814231813`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.nav_register))
    }

    internal val `lambda$-1702606535`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.nav_login))
    }

    internal val `lambda$-924786970`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.login_submit))
    }

    internal val `lambda$-1192611911`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.forgot_link))
    }

    internal val `lambda$-1751495112`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.register_submit))
    }

    internal val `lambda$-2833321`: @Composable () -> Unit = { -> }

    internal val `lambda$1728407332`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.feed_more))
    }

    /**
     * The no-op tab callbacks are wrapped in remember so MainBottomBar receives the same instances
     * on every recomposition. The bar shows MESSAGES as selected, but tapping any tab does
     * nothing.
     */
    internal val `lambda$94746721`: @Composable () -> Unit = @Composable {
        MainBottomBar(
            selected = MainTab.MESSAGES,
            onFeed = remember { {} },
            onMessages = remember { {} },
            onAccount = remember { {} },
        )
    }

    internal val `lambda$-664231800`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = AppIcons.Search,
            contentDescription = localizedString(resource = R.string.messages_search_open),
            tint = navy,
        )
    }

    internal val `lambda$-1369077435`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.notifications_mark_all))
    }

    internal val `lambda$-1289217068`: @Composable () -> Unit = @Composable {
        // The heading() semantics lets accessibility services announce the wordmark as a heading.
        // The second, positional argument is passed as true.
        ElnelorWordmark(modifier = Modifier.semantics { heading() }, true)
    }

    internal val `lambda$-1170658255`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = AppIcons.Search,
            contentDescription = localizedString(resource = R.string.nav_search),
            tint = navy,
        )
    }

    internal val `lambda$687022716`: @Composable () -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.feed_following))
    }

    internal val `lambda$1818027891`: @Composable () -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.feed_discover))
    }

    internal val `lambda$795248180`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.comment_submit))
    }

    internal val `lambda$-998759799`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.comment_more))
    }

    internal val `lambda$-303539963`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.composer_submit))
    }

    internal val `lambda$1470772729`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.retry))
    }

    internal val `lambda$-1864940901`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.avatar_choose))
    }

    internal val `lambda$802158077`: @Composable () -> Unit = @Composable {
        // This text comes from L10n.text by resource id, not from localizedString as most entries
        // here do.
        Text(text = com.elnelor.social.i18n.L10n
            .text(id = R.string.ui_profil_fotografiniz_hesabinizdan_kal_bbfa44))
    }

    /**
     * The remove label is drawn in ember, while the other labels here use the default text colour.
     */
    internal val `lambda$927243141`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = com.elnelor.social.i18n.L10n
            .text(id = R.string.photo_remove),
            color = ember)
    }

    internal val `lambda$-165392061`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = com.elnelor.social.i18n.L10n
            .text(id = R.string.call_cancel))
    }

    internal val `lambda$-799007970`: @Composable () -> Unit = @Composable {
        Text(text = com.elnelor.social.i18n.L10n
            .text(id = R.string.ui_profil_fotografi_kaldirilsin_mi_f7b2bf))
    }

    /**
     * Like every label here, the logout text is resolved during composition, so it follows the
     * active locale each time it recomposes.
     */
    internal val `lambda$-1962862611`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.nav_logout))
    }

    internal val `lambda$1197735329`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.messages_send))
    }

    /**
     * The icon's contentDescription is null because the Text that follows already labels the row,
     * so screen readers read the label once. The 18.dp icon and the text are separated by a fixed
     * 6.dp gap.
     */
    internal val `lambda$-1051148473`: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            imageVector = AppIcons.Pencil,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(width = 6.dp))
        Text(text = localizedString(resource = R.string.profile_edit))
    }

    internal val `lambda$959269310`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.account_title))
    }

    /**
     * This shows the same block_undo string as the entry at 203, but the two are distinct
     * instances, so changing one does not affect the other.
     */
    internal val `lambda$-545457077`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.block_undo))
    }

    internal val `lambda$591498319`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.block_action))
    }

    internal val `lambda$749956998`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.report_action))
    }

    internal val `lambda$-1054252081`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.block_yes))
    }

    internal val `lambda$1004354189`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.block_no))
    }

    internal val `lambda$1028054410`: @Composable () -> Unit = { -> }

    internal val `lambda$-1645497168`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.save))
    }

    internal val `lambda$1353966218`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.forgot_submit))
    }

    /**
     * This runs inside LazyItemScope, so it is emitted as a lazy-list item. It shows the
     * blocks_empty message in inkSoft.
     */
    internal val `lambda$1973954569`: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            text = localizedString(resource = R.string.blocks_empty),
            color = inkSoft,
        )
    }

    internal val `lambda$-1817764944`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.block_undo))
    }

    internal val `lambda$1613307163`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.report_submit))
    }

    internal val `lambda$451982936`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.follower_remove))
    }

    internal val `lambda$1088138916`: @Composable () -> Unit = { -> }

    /**
     * This shows the same feed_more label as the entry at 58, as a separate instance.
     */
    internal val `lambda$1371915389`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.feed_more))
    }

    internal val `lambda$617327012`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = localizedString(resource = R.string.search_submit))
    }
}
