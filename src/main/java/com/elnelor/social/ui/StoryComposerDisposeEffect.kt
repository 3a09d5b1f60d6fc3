/*
 * Runs when the story composer leaves composition. It cancels any running task. If media was
 * picked and the story has no publishedAt, it starts cleanupStoryComposer on a new IO scope. A
 * missing saved story also counts as unpublished.
 */
package com.elnelor.social.ui

import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.elnelor.social.data.Story
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class StoryComposerDisposeEffect(
    private val task: MutableState<Job?>,
    private val uri: MutableState<Uri?>,
    private val saved: MutableState<Story?>,
    private val social: SocialState,
    private val request: MutableState<String>,
    private val uploadKey: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        task.value?.cancel()
        if (uri.value != null) {
            // Media was picked but the story never got published: clean it up outside the composition.
            if (saved.value?.publishedAt == null) {
                // This scope is not tied to the composition, so cleanup can finish after dispose.
                // SupervisorJob keeps a failing child from cancelling the scope. The scope is also
                // passed to the cleanup call.
                val cleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
                cleanupScope.launch { cleanupStoryComposer(cleanupScope, social, request, uploadKey) }
            }
        }
    }
}
