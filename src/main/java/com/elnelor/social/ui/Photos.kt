package com.elnelor.social.ui

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.elnelor.social.R
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.Media
import com.elnelor.social.i18n.L10n
import com.elnelor.social.i18n.graphemes
import com.elnelor.social.i18n.localizedString
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val CACHE_BYTES = 32 * 1024 * 1024

/**
 * Fetches photos through [fetch] and keeps the decoded ones in memory, up to [CACHE_BYTES] of
 * pixels. A reply that does not decode fails like a missing photo.
 */
class PhotoLoader(private val fetch: suspend (id: String, size: String) -> ByteArray) {
    private val memory = object : LruCache<String, ImageBitmap>(CACHE_BYTES) {
        override fun sizeOf(key: String, value: ImageBitmap) = value.width * value.height * 4
    }

    fun cached(id: String, size: String): ImageBitmap? = memory.get("$id/$size")

    suspend fun load(id: String, size: String): ImageBitmap {
        cached(id, size)?.let { return it }
        val bytes = fetch(id, size)
        val image = withContext(Dispatchers.Default) {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        } ?: throw ApiException("not_found", 404)
        memory.put("$id/$size", image)
        return image
    }
}

/** The loader photos are fetched through; null when none is provided. */
val LocalPhotos: ProvidableCompositionLocal<PhotoLoader?> = compositionLocalOf { null }

/**
 * Shows the photo [id] at [size] through the [LocalPhotos] loader: a spinner while
 * it loads, [failed] when it cannot be loaded.
 */
@Composable
fun RemotePhoto(
    id: String,
    size: String,
    description: String?,
    scale: ContentScale,
    modifier: Modifier = Modifier,
    /**
     * Rendered when the photo cannot be shown. Callers pass their own,
     * sized and worded for the thing it was meant to be.
     */
    failed: @Composable (retry: (() -> Unit)?) -> Unit = {},
) {
    val loader = LocalPhotos.current

    // Shown at once when the loader already holds it.
    var image by remember(id, size) { mutableStateOf(loader?.cached(id, size)) }
    // Set when loading failed; refused when the photo does not exist (404).
    var broken by remember(id, size) { mutableStateOf(false) }
    var refused by remember(id, size) { mutableStateOf(false) }
    // Bumped by a retry to run the load again.
    val token = remember(id, size) { mutableIntStateOf(0) }

    // Keyed on the token so a retry runs the load again even though id and size stay the same. It
    // is also keyed on the loader, so a loader provided later starts the load.
    LaunchedEffect(id, size, loader, token.intValue) {
        // A cached image is never fetched again, and with no loader the spinner stays up, because
        // broken is never set.
        if (image != null || loader == null) return@LaunchedEffect
        // Cleared before each attempt, so a retry shows the spinner again rather than the failure.
        broken = false
        try {
            image = loader.load(id, size)
        } catch (e: ApiException) {
            // Only an ApiException is caught. Any other failure ends the effect with broken still
            // false, so the spinner keeps showing.
            refused = e.status == 404
            broken = true
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        val bitmap = image
        when {
            bitmap != null -> Image(
                bitmap = bitmap,
                contentDescription = description,
                modifier = Modifier.fillMaxSize(),
                contentScale = scale,
            )
            broken -> failed(
                // No retry for a photo that does not exist: asking again will not bring it back.
                if (refused) null else ({ token.intValue++ }),
            )
            else -> CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
        }
    }
}

/** Says that a photo could not be loaded, with a retry button when [retry] is given. */
@Composable
internal fun PhotoFailed(color: Color, retry: (() -> Unit)?) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            localizedString(R.string.photo_failed),
            color = color,
        )
        if (retry != null) {
            TextButton(onClick = retry) { Text(localizedString(R.string.photo_retry)) }
        }
    }
}

/**
 * A user's avatar: the photo when there is one, the initial when there is not.
 * It has no accessible name of its own; the name shown next to it says who it is.
 */
@Composable
fun UserAvatar(id: String?, name: String, size: Dp = 32.dp) {
    // First grapheme, so an emoji or a combined letter stays whole.
    val initial = graphemes(name)
        .firstOrNull()
        ?.uppercase(L10n.locale())
        ?: "?"
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(sky)
            .clearAndSetSemantics {},
        contentAlignment = Alignment.Center,
    ) {
        if (id == null) {
            Text(initial, color = navy, fontWeight = FontWeight.Bold)
        } else {
            RemotePhoto(
                id = id,
                // The large version only for avatars bigger than 64 dp.
                size = if (size > 64.dp) "large" else "small",
                // Decorative: the name next to it is the accessible name.
                description = null,
                scale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
                failed = {
                    // No broken-image icon: fall back to the initial.
                    Text(initial, color = navy, fontWeight = FontWeight.Bold)
                },
            )
        }
    }
}

/**
 * A [UserAvatar] that, when it has a photo, opens it full size in a dialog with
 * zoom and a close button.
 */
@Composable
fun OpenableAvatar(
    id: String?,
    name: String,
    size: Dp = 72.dp,
) {
    // Keyed on id, so a different user's avatar starts closed.
    var open by remember(id) { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .size(size)
            .then(
                if (id != null) Modifier.clickable(
                    onClickLabel = L10n.text(R.string.ui_profil_fotografini_ac_bc56b2),
                ) { open = true } else Modifier,
            )
            .semantics { contentDescription = L10n.text(R.string.ui_1_s_profil_fotografi_b7a624, name) },
        contentAlignment = Alignment.TopStart,
    ) {
        UserAvatar(id, name, size)
    }
    if (open && id != null) {
        Dialog(
            onDismissRequest = { open = false },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            // Remembered inside the dialog, so the zoom and pan start fresh each time it opens.
            val zoom = androidx.compose.runtime.remember { androidx.compose.runtime.mutableFloatStateOf(1f) }
            val pan = androidx.compose.runtime.remember {
                androidx.compose.runtime.mutableStateOf(androidx.compose.ui.geometry.Offset.Zero)
            }
            androidx.compose.foundation.layout.Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF102036))
                    .safeDrawingPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        name,
                        modifier = Modifier.weight(1f).padding(12.dp),
                        color = Color.White,
                        maxLines = 2,
                    )
                    TextButton(onClick = { open = false }) {
                        Text(L10n.text(R.string.ui_kapat_0933b0))
                    }
                }
                val description = L10n.text(R.string.ui_1_s_profil_fotografi_b7a624, name)
                // Pinch to zoom and drag to pan.
                val gestures = androidx.compose.runtime.remember { OpenableAvatarGestureHandler(zoom, pan) }
                RemotePhoto(
                    id = id,
                    size = "large",
                    description = description,
                    scale = ContentScale.Fit,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .clipToBounds()
                        .pointerInput(id, gestures)
                        .graphicsLayer {
                            scaleX = zoom.floatValue
                            scaleY = zoom.floatValue
                            translationX = pan.value.x
                            translationY = pan.value.y
                        },
                    failed = ComposableSingletons.PhotosLabels.photoFailedWhite,
                )
                TextButton(onClick = {
                    // Toggles between the whole image and double size, back to the centre.
                    zoom.floatValue = if (zoom.floatValue == 1f) 2f else 1f
                    pan.value = androidx.compose.ui.geometry.Offset.Zero
                }, modifier = androidx.compose.ui.Modifier.align(androidx.compose.ui.Alignment.CenterHorizontally)) {
                    Text(
                        if (zoom.floatValue == 1f) L10n.text(R.string.photo_enlarge)
                        else L10n.text(R.string.ui_kucult_9c534a),
                        color = androidx.compose.ui.graphics.Color.White,
                    )
                }
            }
        }
    }
}

/** The author's avatar, name and handle, and for a post how long ago it was made. */
@Composable
fun AuthorLine(
    displayName: String,
    username: String,
    avatarId: String?,
    /** A post's line carries the time as well; a profile's does not. */
    createdAt: String? = null,
    onClick: () -> Unit,
) {
    // Null when the time cannot be parsed.
    val when_ = createdAt?.let { relativeTime(it) }
    Row(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(avatarId, displayName, 44.dp)
        // One text, so it is read as one line.
        Text(
            buildAnnotatedString {
                withStyle(SpanStyle(color = navy, fontWeight = FontWeight.Bold)) { append(displayName) }
                withStyle(SpanStyle(color = inkSoft)) {
                    append("  @$username")
                    if (when_ != null) append(" · $when_")
                }
            },
        )
    }
}

/**
 * How long ago [iso] was, in the chosen language, in minutes, hours, days or weeks.
 * Null when [iso] is not a valid timestamp.
 */
fun relativeTime(iso: String, now: Instant = Instant.now()): String? {
    // A timestamp without an offset, or that is malformed, gives null, so the line shows no time
    // at all rather than a wrong one.
    val then = runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull() ?: return null
    // A time in the future, such as one from clock skew, is clamped to zero and reads as now.
    val minutes = Duration.between(then, now).toMinutes().coerceAtLeast(0)
    return when {
        minutes < 1 -> L10n.text(R.string.messages_now)
        minutes < 60 -> L10n.text(R.string.ui_text_41d7fbe6bc, minutes)
        // Whole units, rounded down: 59 minutes stays in minutes, 61 minutes reads as 1 hour, and
        // 1,439 minutes reads as 23 hours.
        minutes < 1_440 -> L10n.text(R.string.ui_text_18eb17fa07, minutes / 60)
        // 10,080 minutes is one week. Anything past that is counted in whole weeks, so 20,000
        // minutes reads as 1 week.
        minutes < 10_080 -> L10n.text(R.string.ui_text_dcd86bc975, minutes / 1_440)
        else -> L10n.text(R.string.ui_text_bab6d23cf6, minutes / 10_080)
    }
}

/**
 * Shows post photos: a single one in its own shape, several as a two-column grid
 * of square tiles. Tapping a photo opens it in the viewer.
 */
@Composable
fun PostPhotos(media: List<Media>) {
    if (media.isEmpty()) return
    // Index of the photo open in the viewer, kept across configuration changes.
    val opened = rememberSaveable { mutableStateOf<Int?>(null) }
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (media.size == 1) {
            // The photo's own shape, within bounds, capped in height.
            val ratio = (media[0].width.toFloat() / media[0].height).coerceIn(0.5f, 2.5f)
            // The ratio is clamped to between 0.5 and 2.5, so 4000×1000 is shown at 2.5 and
            // 1000×4000 at 0.5.
            PostPhotosTile(media, shape, opened, 0, Modifier
                .fillMaxWidth()
                .heightIn(max = 520.dp)
                .aspectRatio(ratio))
        } else {
            // Pairs of indices, so five photos make rows [0,1], [2,3] and [4].
            for (row in media.indices.chunked(2)) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    for (i in row) {
                        PostPhotosTile(media, shape, opened, i, Modifier
                            .weight(1f)
                            .aspectRatio(1f))
                    }
                    // An odd count leaves an empty cell rather than a wider photo.
                    if (row.size == 1) Box(Modifier.weight(1f))
                }
            }
        }
    }
    // The saved index opens the viewer again after a configuration change. PhotoViewer clamps it
    // if the list has become shorter since.
    opened.value?.let { first ->
        PhotoViewer(media, first, onPage = { opened.value = it }, onClose = { opened.value = null })
    }
}

@Composable
private fun PostPhotosTile(
    media: List<Media>,
    shape: RoundedCornerShape,
    opened: MutableState<Int?>,
    index: Int,
    modifier: Modifier,
) {
    val item = media[index]
    // Read as the photo's description and as an image; tapping opens the viewer.
    val description = photoLabel(item, index, media.size)
    // This label is used as the action name for the click, and the photo's label is set as the
    // tile's content description.
    val enlargeLabel = localizedString(R.string.photo_enlarge)
    RemotePhoto(
        id = item.id,
        size = "small",
        description = null,
        scale = ContentScale.Fit,
        modifier = modifier
            .clip(shape)
            .background(cloudDeep)
            .clickable(onClickLabel = enlargeLabel) { opened.value = index }
            .semantics { contentDescription = description; role = Role.Image },
    )
}

/** The photo's description, or its position among the others when it has none. */
@Composable
private fun photoLabel(item: Media, index: Int, total: Int): String =
    if (item.alt.isBlank()) localizedString(R.string.photo_no_description, index + 1, total)
    else item.alt

/** Pinch-zoom, pan and double tap for a photo in the viewer. */
private fun Modifier.zoomGestures(zoom: PhotoZoom): Modifier {
    // Both detectors restart whenever the zoom state object changes, which happens when the list
    // size changes.
    val key = zoom
    return this
        .pointerInput(key) {
            // Custom pinch and pan are read in their own pointerInput, separate from the tap
            // detector below.
            awaitEachGesture { trackZoomGestures(zoom) }
        }
        // A double tap, with its offset from the centre.
        .pointerInput(key) {
            detectTapGestures(
                onDoubleTap = {
                    zoom.doubleTap(
                        it.x - size.width / 2f,
                        it.y - size.height / 2f,
                        size.width.toFloat(),
                        size.height.toFloat(),
                    )
                },
            )
        }
}

@Composable
private fun PhotoViewer(media: List<Media>, start: Int, onPage: (Int) -> Unit, onClose: () -> Unit) {
    // The start page is clamped into range. An empty list would throw here, but PostPhotos never
    // opens the viewer with no photos.
    val pager = rememberPagerState(initialPage = start.coerceIn(media.indices), pageCount = { media.size })
    // One zoom state per photo.
    val zooms = remember(media.size) { List(media.size) { PhotoZoom() } }
    val scope = rememberCoroutineScope()
    val reducedMotion = rememberReducedMotion()
    // Remembered so the buttons do not get a new lambda on every recomposition. With reduced
    // motion, a page jumps instead of animating.
    val goTo: (Int) -> Unit = remember(scope, reducedMotion, pager) {
        { index: Int ->
            scope.launch {
                if (reducedMotion) pager.scrollToPage(index) else pager.animateScrollToPage(index)
            }
        }
    }
    val settled = pager.settledPage
    // Runs once a swipe has come to rest, not during it, so the caller's saved index and the
    // resets follow finished page changes only.
    LaunchedEffect(settled) {
        onPage(pager.settledPage)
        // Photos that were left go back to their whole size.
        zooms.forEachIndexed { i, zoom -> if (i != pager.settledPage) zoom.reset() }
    }
    // Spoken as the state of a zoomed photo.
    val says = localizedString(R.string.photo_zoomed)
    // The photo on screen; its caption is shown below the pager.
    val current = media[pager.currentPage]
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Column(
            modifier = Modifier.fillMaxSize().background(Color(0xFF06142A)).safeDrawingPadding().padding(8.dp),
        ) {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                // Position and previous/next only when there is more than one photo.
                if (media.size > 1) {
                    Text(
                        localizedString(R.string.photo_position, pager.currentPage + 1, media.size),
                        modifier = Modifier.padding(end = 8.dp).semantics { liveRegion = LiveRegionMode.Polite },
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                    )
                    // Disabled at the ends, so goTo never gets an index outside the pages.
                    OutlinedButton(onClick = { goTo(pager.currentPage - 1) }, enabled = pager.currentPage > 0,
                        content = ComposableSingletons.PhotosLabels.previousButtonText)
                    OutlinedButton(onClick = { goTo(pager.currentPage + 1) }, enabled = pager.currentPage < media.lastIndex,
                        content = ComposableSingletons.PhotosLabels.nextButtonText)
                }
                OutlinedButton(onClick = onClose, content = ComposableSingletons.PhotosLabels.closeButtonText)
            }
            HorizontalPager(
                state = pager,
                // A zoomed photo is panned, not paged.
                modifier = Modifier.weight(1f).fillMaxWidth().testTag("photo-pager"),
                beyondViewportPageCount = 1,
                userScrollEnabled = !zooms[pager.currentPage].zoomed,
            ) { page ->
                val zoom = zooms[page]
                Box(
                    Modifier.fillMaxSize().zoomGestures(zoom).testTag("photo-page-$page").semantics {
                        // Set only when zoomed. An unzoomed page has no state description at all.
                        if (zoom.zoomed) stateDescription = says
                    },
                ) {
                    RemotePhoto(
                        id = media[page].id,
                        size = "large",
                        description = photoLabel(media[page], page, media.size),
                        scale = ContentScale.Fit,
                        // Transformed while drawing, not laid out again.
                        modifier = Modifier.fillMaxSize().graphicsLayer {
                            // The scale and offsets are read inside the layer block, so a change
                            // to them redraws the photo without recomposing or laying it out
                            // again.
                            scaleX = zoom.scale
                            scaleY = zoom.scale
                            translationX = zoom.offsetX
                            translationY = zoom.offsetY
                        },
                        failed = ComposableSingletons.PhotosLabels.photoFailedWhite,
                    )
                }
            }
            // The photo's own description, under it.
            val caption = current.alt
            if (caption.isNotBlank()) {
                Text(
                    caption,
                    modifier = Modifier.fillMaxWidth().heightIn(max = 140.dp).verticalScroll(rememberScrollState()).padding(8.dp),
                    color = Color.White,
                )
            }
        }
    }
}
