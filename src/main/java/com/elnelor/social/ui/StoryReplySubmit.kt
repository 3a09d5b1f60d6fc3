/*
 * Sends a story reply under a request id and writes a localized status. On success it clears the
 * body and draws a fresh UUID; on failure it keeps both, so a retry reuses the same request id.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.MutableState

import com.elnelor.social.R
import com.elnelor.social.data.Story
import com.elnelor.social.i18n.L10n

import java.util.UUID

internal suspend fun storyReplySubmit(
    social: SocialState,
    story: Story,
    request: MutableState<String>,
    body: MutableState<String>,
    status: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        social.api.replyStory(story.id, request.value, body.value)
        body.value = ""
        request.value = UUID.randomUUID().toString()
        status.value = L10n.text(R.string.ui_yanit_sohbete_gonderildi_5955f8)
    } catch (e: Exception) {
        status.value = L10n.text(R.string.ui_gonderilemedi_ayni_islemle_tekrar_de_eda303)
    } finally {
        // Runs on both paths, so busy is cleared even when sending fails.
        busy.value = false
    }
}
