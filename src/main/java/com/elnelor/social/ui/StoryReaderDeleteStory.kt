/*
 * Deletes the story whose id is current through social.api. On success it clears the reader's
 * story, shows the no-longer-available message and increments social.revision.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState
import com.elnelor.social.R
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.Story
import com.elnelor.social.i18n.L10n

internal suspend fun storyReaderDeleteStory(
    social: SocialState,
    current: String,
    story: MutableState<Story?>,
    error: MutableState<String?>,
) {
    runCatching { social.api.deleteStory(current) }
        .onSuccess {
            story.setStoryReaderStory(null)
            error.setStoryReaderError(L10n.text(R.string.ui_hik_ye_artik_kullanilamiyor_b80111))
            social.revision++
        }
        .onFailure { failure ->
            error.setStoryReaderError(
                L10n.text(
                    errorText((failure as? ApiException)?.code ?: "network"),
                ),
            )
        }
}
