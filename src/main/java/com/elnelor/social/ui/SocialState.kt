/*
 * Holds Compose-observable social UI state next to injected callbacks, so screens that read these
 * properties recompose when they change; open() stops other media before it sets story.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.elnelor.social.data.ApiClient

/** Öykü, medya, sheet ve optimistik sosyal görünüm durumu paylaşan sınır bağlamı. */
class SocialState(
    val api: ApiClient,
    val username: String,
    val busy: () -> Boolean,
    val stopOtherMedia: () -> Unit,
    val post: (String) -> Unit,
    val profile: (String) -> Unit
) {
    var story by mutableStateOf<Pair<String, String?>?>(null)

    var composing by mutableStateOf(false)

    var share by mutableStateOf<String?>(null)

    var revision by mutableIntStateOf(0)

    var hidden by mutableStateOf<Set<String>>(emptySet())

    /**
     * True while a story is shown or composing is set; a story pair whose id is null still counts.
     */
    val mediaOpen: Boolean
        get() = story != null || composing

    fun open(username: String, id: String? = null) {
        // Runs before story is assigned, so other media stops first.
        stopOtherMedia()
        story = username to id
    }
}
