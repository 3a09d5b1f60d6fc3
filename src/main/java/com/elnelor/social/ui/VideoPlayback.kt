/*
 * Creates ExoPlayer instances that stream a post's video through the API's HTTP client, counts how
 * many are open, and reloads a single post into the store. Each newPlayer call must be matched by
 * released so the count returns to zero.
 */
package com.elnelor.social.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.elnelor.social.data.ApiClient

class VideoPlayback(
    val api: ApiClient,
    private val store: PostStore,
) {
    var activeId by mutableStateOf<String?>(null)

    var openPlayers by mutableIntStateOf(0)
        private set

    /**
     * Built when the first player is created, then reused by every later player.
     */
    private val client by lazy { api.playbackClient() }

    fun newPlayer(context: Context, id: String): ExoPlayer {
        openPlayers += 1
        return ExoPlayer
            .Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(OkHttpDataSource.Factory(client)))
            .build()
            .also { player ->
                player.setMediaItem(MediaItem.fromUri(api.videoUrl(id)))
                // Loading starts at once, and playback begins as soon as enough is buffered.
                player.prepare()
                player.playWhenReady = true
            }
    }

    fun released(player: ExoPlayer) {
        player.release()
        openPlayers -= 1
    }

    suspend fun refresh(postId: String) {
        val started = store.readStarted()
        store.accept(started, listOf(api.post(postId)))
    }
}
