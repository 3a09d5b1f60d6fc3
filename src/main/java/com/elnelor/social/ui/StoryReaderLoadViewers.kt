/*
 * Loads the first page of viewers for story by passing a null cursor and replaces the whole viewer
 * state with it. A failure keeps the old state and sets the list-load error.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import com.elnelor.social.R
import com.elnelor.social.data.Story
import com.elnelor.social.data.StoryViewerPage
import com.elnelor.social.i18n.L10n

internal suspend fun storyReaderLoadViewers(
    social: SocialState,
    story: Story,
    viewers: MutableState<StoryViewerPage?>,
    error: MutableState<String?>,
) {
    runCatching { social.api.storyViewers(story.id, null) }
        .onSuccess { viewers.setStoryReaderViewers(it) }
        .onFailure { error.setStoryReaderError(L10n.text(R.string.ui_liste_yuklenemedi_a93568)) }
}
