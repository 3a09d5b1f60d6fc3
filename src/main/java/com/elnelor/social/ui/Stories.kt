/*
 * Shows stories in the home strip and on profiles, plays one author's stories full-screen, and
 * creates new ones. The strip and the profile ring read the story strip from the API each time
 * social.mediaOpen turns false or social.revision changes, and open the reader through
 * social.open. The reader fetches every page of the author's stories first. It then advances on a
 * timer for photos, or through the video player for videos, pausing while held, while the viewers
 * list is open or while the lifecycle is below STARTED. The composer uploads one picked photo
 * (after PhotoStudio) or video, saves the story, then bumps social.revision so the strip and rings
 * reload.
 */
package com.elnelor.social.ui

import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elnelor.social.R
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.Media
import com.elnelor.social.data.MediaKind
import com.elnelor.social.data.Story
import com.elnelor.social.data.StoryGroup
import com.elnelor.social.data.StoryViewerPage
import com.elnelor.social.i18n.L10n
import com.elnelor.social.i18n.localizedString
import com.elnelor.social.studio.PhotoStudio
import com.elnelor.social.studio.StudioPurpose
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One author in the story strip: the avatar in a ring, bright while a story is unseen, and the name. */
@Composable
fun StoryRing(name: String, unseen: Boolean, avatarId: String?, contentDescription: String, onClick: () -> Unit) {
    // Chooses the unseen or seen wording, which only screen readers get, through stateDescription
    // below.
    val state = localizedString(if (unseen) R.string.ui_hik_yeyi_goruntule_izlenmedi_fb23f6 else R.string.ui_hik_yeyi_goruntule_izlendi_2f2405)
    Column(
        Modifier.width(72.dp).clickable(onClick = onClick).clearAndSetSemantics {
            this.contentDescription = contentDescription
            stateDescription = state
            role = Role.Button
            onClick { onClick(); true }
        },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An unseen story gets a thick 3dp brand ring and a seen one a thin 1dp ring, so the
        // difference also shows without colour.
        val ring = if (unseen) BorderStroke(3.dp, BrandCyan) else BorderStroke(1.dp, InkSoft)
        // The 52dp avatar plus 4dp padding on each side makes a 60dp ringed circle inside the 72dp
        // column.
        Column(Modifier.border(ring, CircleShape).padding(4.dp)) { UserAvatar(avatarId, name, 52.dp) }
        Text(name, color = navy, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The home screen's strip: the button that opens the composer, then the story rings; it reloads whenever the reader or the composer closes. */
@Composable
internal fun StoryStrip(app: AppViewModel) {
    // Without a SocialState in the composition nothing is drawn, and no request is made.
    val social = localSocial.current ?: return
    val groups = remember { mutableStateOf<List<StoryGroup>>(emptyList()) }
    // While a story or composer is open the effect returns without loading; when mediaOpen turns
    // false again the key change relaunches it, so the strip refreshes on every close. A failure
    // other than 401 keeps the list already shown.
    LaunchedEffect(social.mediaOpen, social.revision) {
        if (social.mediaOpen) return@LaunchedEffect
        try {
            groups.value = app.api.storyStrip()
        } catch (e: ApiException) {
            if (e.status == 401) app.signedOut()
        }
    }
    val items = groups.value
    // Tapping a ring opens the reader for that group's author by username.
    val content = StoryStripItemContent(items) { username -> social.open(username) }
    LazyRow(
        Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed key "compose" keeps the composer button first and stable as the groups change.
        item("compose") { TextButton(onClick = { social.composing = true }) { Text(localizedString(R.string.ui_hik_ye_paylas_dbcc31)) } }
        // LazyRow requires unique keys, so each username may appear in one group only, and none
        // may equal "compose".
        items(items.size, key = StoryStripItemKey({ it.author.username }, items), contentType = NoContentType) { index ->
            with(content) { invoke(index) }
        }
    }
}

/** A profile's story ring, while the user has stories the viewer may see (the strip's group of that user). */
@Composable
internal fun ProfileStoryRing(app: AppViewModel, username: String) {
    val social = localSocial.current ?: return
    // Keyed on username, so opening another profile drops the previous user's ring instead of
    // showing it while the new one loads.
    val group = remember(username) { mutableStateOf<StoryGroup?>(null) }
    LaunchedEffect(username, social.mediaOpen, social.revision) {
        if (social.mediaOpen) return@LaunchedEffect
        try {
            // The whole strip is fetched and searched case-insensitively; a user with no visible
            // stories gives null, which hides the ring.
            group.value = app.api.storyStrip().firstOrNull { it.author.username.equals(username, ignoreCase = true) }
        } catch (e: ApiException) {
            if (e.status == 401) app.signedOut()
        }
    }
    val shown = group.value ?: return
    // The display name serves as both the ring's label and its spoken description.
    StoryRing(shown.author.displayName, shown.unseen, shown.author.avatarId, shown.author.displayName) { social.open(shown.author.username) }
}

/**
 * These four setters only assign value, the same as writing state.value = value directly.
 */
internal fun <T> MutableState<T>.setStoryReaderHeld(value: T) { this.value = value }
internal fun <T> MutableState<T>.setStoryReaderStory(value: T) { this.value = value }
internal fun <T> MutableState<T>.setStoryReaderError(value: T) { this.value = value }
internal fun <T> MutableState<T>.setStoryReaderViewers(value: T) { this.value = value }

/** How long a photo story stays before the next one. */
private const val STORY_PHOTO_MS = 5_000L

/**
 * The story reader over the signed-in screens: the author's stories in order, held to pause and paused while the
 * app is stopped; others' stories are marked viewed and take a reply or a report ([onReport] with the story's id),
 * one's own show their viewers and can be deleted.
 */
@Composable
internal fun StoryReader(app: AppViewModel, social: SocialState, onReport: (String) -> Unit) {
    // Kept while the reader is closed, so a view mark already sent is not cancelled by the close.
    val marks = rememberCoroutineScope()
    // social.story pairs the author's username with the id of the story to start at; null means
    // the reader is closed and nothing is composed.
    val (username, startId) = social.story ?: return
    // Own stories are detected case-insensitively, which chooses the owner's actions instead of
    // the reply box and skips sending a view mark.
    val own = username.equals(social.username, ignoreCase = true)
    // The list, position, shown story and error are keyed on username, so switching author starts
    // them afresh; held and viewers are not keyed.
    val stories = remember(username) { mutableStateOf<List<Story>>(emptyList()) }
    val index = remember(username) { mutableIntStateOf(0) }
    val story = remember(username) { mutableStateOf<Story?>(null) }
    val error = remember(username) { mutableStateOf<String?>(null) }
    val held = remember { mutableStateOf(false) }
    val viewers = remember { mutableStateOf<StoryViewerPage?>(null) }
    val scope = rememberCoroutineScope()
    // Clearing social.story removes the reader on the next composition.
    val close = { social.story = null }
    val stopped = remember { mutableStateOf(false) }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        // When added, a lifecycle observer is sent the events up to the current state, so stopped
        // is correct from the start. ON_STOP leaves the state at CREATED, which is below STARTED,
        // so stopped becomes true.
        val observer = LifecycleEventObserver { source, _ -> stopped.value = !source.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }
        owner.lifecycle.addObserver(observer)
        // A DisposableEffect block must end in a disposal result; this call supplies it from the
        // owner and the observer.
        StoryReaderDisposeEffect(owner, observer)
    }
    // Nothing is shown until every page has arrived: the cursor is followed until nextCursor is
    // null.
    LaunchedEffect(username) {
        try {
            var page = app.api.userStories(username)
            val all = page.items.toMutableList()
            while (page.nextCursor != null) {
                page = app.api.userStories(username, page.nextCursor)
                all += page.items
            }
            stories.value = all
            // An unknown startId gives -1 from indexOfFirst, which is raised to 0, so the reader
            // starts at the first story.
            index.intValue = all.indexOfFirst { it.id == startId }.coerceAtLeast(0)
            story.setStoryReaderStory(all.getOrNull(index.intValue))
            // An empty list leaves story null and shows the no-longer-available text instead.
            if (all.isEmpty()) error.setStoryReaderError(L10n.text(R.string.ui_hik_ye_artik_kullanilamiyor_b80111))
        } catch (e: ApiException) {
            // Only a 401 signs out; any other API failure shows the could-not-load text.
            if (e.status == 401) app.signedOut() else error.setStoryReaderError(L10n.text(R.string.ui_hik_yeler_yuklenemedi_0f8f87))
        }
    }
    // Moves on, or closes after the last story: with 3 stories at index 2, 3 < 3 is false, so the
    // reader closes.
    val next = {
        val all = stories.value
        if (index.intValue + 1 < all.size) {
            index.intValue += 1
            story.setStoryReaderStory(all[index.intValue])
        } else close()
    }
    val current = story.value
    // Any of holding, an open viewers list or a stopped app pauses both the photo timer and video
    // playback.
    val paused = held.value || viewers.value != null || stopped.value
    Box(
        Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) { StoryReaderPressHandler(held)(this) },
    ) {
        if (current != null) {
            // Runs once per story id: it closes a viewers list left from the previous story and,
            // for others' stories, sends one view mark.
            LaunchedEffect(current.id) {
                viewers.value = null
                // A mark landing after the reader closed reloads the strip again, which reloaded at the close.
                if (!own) marks.launch { runCatching { app.api.viewStory(current.id) }.onSuccess { if (social.story == null) social.revision++ } }
            }
            val media = current.media
            // Anything that is not a video, including a story with no media, takes the timed
            // branch, so a caption-only story also moves on after STORY_PHOTO_MS.
            if (media?.kind == MediaKind.VIDEO) {
                StoryVideo(app, media.id, paused, next)
            } else {
                // elapsed is kept per story id across pauses, so a resumed photo continues instead
                // of restarting, while a new story starts at 0.
                var elapsed by remember(current.id) { mutableLongStateOf(0L) }
                // The effect restarts whenever paused changes. Paused at 2,000 ms, the loop stops;
                // on resume it needs (5,000 - 2,000) / 50 = 60 more ticks.
                LaunchedEffect(current.id, paused) {
                    while (!paused && elapsed < STORY_PHOTO_MS) {
                        delay(50)
                        // Frames stop with the app, so a stop may not reach paused before it restarts.
                        if (!stopped.value) elapsed += 50
                    }
                    // Leaving the loop because of a pause does not advance; only the full duration
                    // calls next().
                    if (elapsed >= STORY_PHOTO_MS) next()
                }
                // The photo is fitted whole inside the black screen rather than cropped.
                media?.let { RemotePhoto(it.id, "large", localizedString(R.string.ui_hik_ye_b69c49), ContentScale.Fit, Modifier.fillMaxSize()) }
            }
        }
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(username, color = Color.White, modifier = Modifier.weight(1f))
                TextButton(onClick = close) { Text(localizedString(R.string.ui_kapat_0933b0), color = Color.White) }
            }
            Spacer(Modifier.weight(1f))
            // A load error and the caption share the bottom area, the error first.
            error.value?.let { Text(it, color = Color.White, modifier = Modifier.padding(8.dp)) }
            current?.caption?.let { Text(it, color = Color.White, modifier = Modifier.padding(8.dp)) }
            if (current != null) {
                // The report button closes the reader first and then passes the story's id to
                // onReport.
                if (own) OwnStoryActions(social, current, story, viewers, error, scope) else StoryReplyBox(social, current) { close(); onReport(current.id) }
            }
        }
    }
}

/** The viewers list with paging and the delete button of one's own story. */
@Composable
private fun OwnStoryActions(
    social: SocialState,
    current: Story,
    story: MutableState<Story?>,
    viewers: MutableState<StoryViewerPage?>,
    error: MutableState<String?>,
    scope: CoroutineScope,
) {
    // A non-null page means the viewers list is open, which also pauses the reader.
    val page = viewers.value
    // The story shown when Delete was pressed, while its deletion is being confirmed.
    var deleting by remember { mutableStateOf<String?>(null) }
    // The confirmation appears while an id is held; confirming clears it before the deletion
    // starts, so the dialog closes at once.
    deleting?.let { id ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            text = { Text(localizedString(R.string.content_delete_confirm)) },
            confirmButton = { TextButton(onClick = { deleting = null; scope.launch { storyReaderDeleteStory(social, id, story, error) } }) { DeleteLabel() } },
            dismissButton = { TextButton(onClick = { deleting = null }) { DeleteCancelLabel() } },
        )
    }
    // The white panel replaces the Viewers and Delete row while a page is loaded.
    if (page != null) {
        Column(Modifier.fillMaxWidth().background(Color.White).padding(8.dp)) {
            Text(localizedString(R.string.ui_goruntuleyenler_43f119), color = navy)
            if (page.items.isEmpty()) Text(localizedString(R.string.ui_henuz_goruntuleyen_yok_490fb3), color = inkSoft)
            page.items.forEach { Text(it.displayName, color = navy) }
            // More appears only while the server returned a cursor; the current page is passed
            // along to be extended.
            if (page.nextCursor != null) {
                TextButton(onClick = { scope.launch { storyReaderLoadMoreViewers(social, current.id, page, viewers, error) } }) {
                    Text(localizedString(R.string.feed_more))
                }
            }
            // Closing the list sets viewers to null, which ends the pause.
            TextButton(onClick = { viewers.value = null }) { Text(localizedString(R.string.ui_kapat_0933b0)) }
        }
    } else {
        Row(Modifier.fillMaxWidth().padding(8.dp)) {
            // Loading runs in the reader's scope; moving to another story resets viewers to null
            // through the reader's per-story effect.
            TextButton(onClick = { scope.launch { storyReaderLoadViewers(social, current, viewers, error) } }) {
                Text(localizedString(R.string.ui_goruntuleyenler_43f119), color = Color.White)
            }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { deleting = current.id }, content = { DeleteLabel() })
        }
    }
}

/** The reply field: a reply goes to the author's chat under a request id kept until it succeeds; and the report. */
@Composable
private fun StoryReplyBox(social: SocialState, current: Story, onReport: () -> Unit) {
    // Remembered once, so the same request id is reused across recompositions while sending is
    // retried.
    val request = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val body = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().background(Color.White).padding(8.dp)) {
        // An empty status stands for nothing to show.
        if (status.value.isNotEmpty()) Text(status.value, color = inkSoft)
        TextButton(onClick = onReport) { ReportLabel() }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(body.value, { body.value = it }, Modifier.weight(1f), placeholder = { ReplyEditorPlaceholder() }, singleLine = true)
            // busy is set before the coroutine starts, so the button is disabled from the first
            // tap; it also stays disabled for blank text.
            TextButton(
                onClick = {
                    busy.value = true
                    scope.launch { storyReplySubmit(social, current, request, body, status, busy) }
                },
                enabled = body.value.isNotBlank() && !busy.value,
            ) { Text(localizedString(R.string.ui_yanit_gonder_ba292e)) }
        }
    }
}

/** A video story: plays once, pauses while held or while the app is stopped, and moves on when it ends or fails. */
@Composable
private fun StoryVideo(app: AppViewModel, id: String, paused: Boolean, next: () -> Unit) {
    val context = LocalContext.current
    // Per video id, so a failure on one story does not carry over to the next.
    val failure = remember(id) { mutableStateOf(false) }
    // A new player is made for each video id and kept across recompositions.
    val player = remember(id) { app.videos.newPlayer(context, id) }
    val owner = LocalLifecycleOwner.current
    // The lifecycle observer is built once per player, so it reads paused through this updated
    // state instead of the value captured at creation.
    val playing by rememberUpdatedState(!paused)
    DisposableEffect(player) {
        val listener = storyVideoListener({}, {}, next, failure)
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.playWhenReady = false
            if (event == Lifecycle.Event.ON_START) player.playWhenReady = playing
        }
        player.addListener(listener)
        owner.lifecycle.addObserver(observer)
        // The observer comes off first; the release then hands the player back once, through StoryVideoDispose.
        val handBack = StoryVideoDispose(player, listener, app.videos)
        // Kotlin delegation forwards every ExoPlayer call to player except release(), which goes
        // to handBack.dispose().
        StoryPlayerDisposable(owner, observer, object : ExoPlayer by player { override fun release() = handBack.dispose() })
    }
    // Each change of paused sets playWhenReady, so holding or opening the viewers pauses the
    // video.
    LaunchedEffect(player, paused) { player.playWhenReady = !paused }
    // After a failure the story waits STORY_PHOTO_MS (5 s), as a photo would, then moves on.
    LaunchedEffect(failure.value) { if (failure.value) { delay(STORY_PHOTO_MS); next() } }
    PlayerSurface(player, Modifier.fillMaxSize())
}

/** How long a story video may be. */
private const val STORY_VIDEO_MS = 30_000L

/**
 * The story composer over the signed-in screens: one photo (through the studio) or one video within
 * [STORY_VIDEO_MS], uploaded at once, then published with an optional description. Leaving without
 * publishing (cancel, or the composer going away) drops what was uploaded.
 */
@Composable
internal fun StoryComposer(app: AppViewModel, social: SocialState) {
    val context = LocalContext.current
    // Holds the latest job started by work, which the disposal effect receives together with the
    // upload state.
    val task = remember { mutableStateOf<Job?>(null) }
    val uri = remember { mutableStateOf<Uri?>(null) }
    val saved = remember { mutableStateOf<Story?>(null) }
    // request identifies the save and stays the same for the composer's life; uploadKey identifies
    // the current upload and is renewed on each pick.
    val request = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val uploadKey = remember { mutableStateOf(UUID.randomUUID().toString()) }
    // Non-null bytes mean the photo is waiting in the studio.
    val source = remember { mutableStateOf<ByteArray?>(null) }
    val media = remember { mutableStateOf<Media?>(null) }
    val progress = remember { mutableFloatStateOf(0f) }
    val caption = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    DisposableEffect(Unit) { StoryComposerDisposeEffect(task, uri, saved, social, request, uploadKey) }
    val close = { social.composing = false }
    // Each action clears the old error and sets busy. A 401 signs out, any other API error shows
    // the text for its code, and busy is cleared in finally, also when the job is cancelled.
    fun work(block: suspend () -> Unit) {
        error.value = null
        busy.value = true
        task.value = scope.launch {
            try {
                block()
            } catch (e: ApiException) {
                if (e.status == 401) app.signedOut() else error.value = L10n.text(errorText(e.code))
            } finally {
                busy.value = false
            }
        }
    }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { picked ->
        if (picked == null) return@rememberLauncherForActivityResult
        media.value = null
        // A fresh upload key per pick keeps a new upload from reusing the previous pick's key.
        uploadKey.value = UUID.randomUUID().toString()
        // The content resolver's type is tried first, then the URI's file extension; a type that
        // is still null is treated as a photo.
        val type = context.contentResolver.getType(picked)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(picked.toString()))
        work {
            if (type?.startsWith("video/") == true) {
                val duration = withContext(Dispatchers.IO) { storyDuration(context, picked) }
                // An unknown duration is let through. 31,000 ms exceeds 30,000 and shows the error
                // without uploading; exactly 30,000 ms is accepted.
                if (duration != null && duration > STORY_VIDEO_MS) {
                    error.value = L10n.text(R.string.ui_hik_ye_videosu_en_fazla_30_saniye_ol_cc2e91)
                } else {
                    uri.value = picked
                    progress.floatValue = 0f
                    media.value = app.api.uploadStoryVideo(uploadKey.value, PickedVideo(context, picked)) { progress.floatValue = it }
                }
            } else {
                uri.value = picked
                // The whole file is read into memory off the main thread; a stream that cannot
                // open leaves source null, so the studio does not open.
                source.value = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(picked)?.use { it.readBytes() } }
            }
        }
    }
    // While bytes are waiting, the studio replaces the composer's whole screen, because of the
    // return below.
    source.value?.let { bytes ->
        PhotoStudio(
            bytes, StudioPurpose.STORY,
            onDone = { edited ->
                source.value = null
                progress.floatValue = 0f
                work { media.value = app.api.uploadStoryPhoto(uploadKey.value, edited) { progress.floatValue = it } }
            },
            onCancel = { source.value = null },
        )
        return
    }
    Column(
        // The pointer handler keeps touches from reaching the screens underneath.
        Modifier.fillMaxSize().background(Color.White).pointerInput(Unit) {}.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(localizedString(R.string.ui_hik_ye_paylas_dbcc31), color = navy, modifier = Modifier.weight(1f))
            TextButton(onClick = close) { CancelLabel() }
        }
        // The picker offers both images and videos and cannot be opened while work is running.
        OutlinedButton(onClick = { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) }, enabled = !busy.value) {
            SelectPhotoOrVideoLabel()
        }
        // The bar follows the upload callbacks and shows only while busy.
        if (busy.value) LinearProgressIndicator(progress = { progress.floatValue }, modifier = Modifier.fillMaxWidth())
        media.value?.takeIf { it.kind == MediaKind.PHOTO }?.let {
            RemotePhoto(it.id, "large", localizedString(R.string.ui_secilen_hik_ye_onizlemesi_bc42ee), ContentScale.Fit, Modifier.fillMaxWidth().height(200.dp))
        }
        // A video has no preview, only a label.
        media.value?.takeIf { it.kind == MediaKind.VIDEO }?.let { Text(localizedString(R.string.video_item), color = navy) }
        OutlinedTextField(caption.value, { caption.value = it }, Modifier.fillMaxWidth(), label = { DescriptionLabel() })
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Publishing needs uploaded media and no running work.
        Button(
            onClick = {
                val chosen = media.value ?: return@Button
                work {
                    // The caption is trimmed and a blank one is sent as null. saved is set before
                    // close(), so the disposal state already holds the story when the composer
                    // leaves.
                    saved.value = app.api.saveStory(request.value, chosen.id, caption.value.trim().ifEmpty { null })
                    // Bumping revision makes the strip and the profile rings reload with the new
                    // story.
                    social.revision++
                    close()
                }
            },
            enabled = media.value != null && !busy.value,
        ) { Text(localizedString(R.string.ui_hik_ye_paylas_dbcc31)) }
    }
}
