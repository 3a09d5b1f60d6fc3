/*
 * Fetches the next page of viewers for story current using page.nextCursor and appends it to the
 * list already held. A failure leaves the list as it was and sets the list-load error.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import com.elnelor.social.R
import com.elnelor.social.data.StoryViewerPage
import com.elnelor.social.i18n.L10n

internal suspend fun storyReaderLoadMoreViewers(
    social: SocialState,
    current: String,
    page: StoryViewerPage,
    viewers: MutableState<StoryViewerPage?>,
    error: MutableState<String?>,
) {
    runCatching { social.api.storyViewers(current, page.nextCursor) }
        .onSuccess {
            // Earlier items stay first and the fetched cursor replaces the old one: 20 held plus
            // 20 fetched gives 40 items.
            viewers.setStoryReaderViewers(StoryViewerPage(page.items + it.items, it.nextCursor))
        }
        .onFailure { error.setStoryReaderError(L10n.text(R.string.ui_liste_yuklenemedi_a93568)) }
}
