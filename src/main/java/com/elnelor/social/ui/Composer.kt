package com.elnelor.social.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.selection.selectable
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elnelor.social.R
import com.elnelor.social.data.Post
import com.elnelor.social.data.VideoSource
import com.elnelor.social.data.Visibility
import com.elnelor.social.i18n.localizedString
import com.elnelor.social.studio.PhotoStudio
import com.elnelor.social.studio.StudioPurpose
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The composer (COMPOSE tab): text, who sees it, up to [MAX_POST_PHOTOS] photos (each through the
 * studio, with a description) or one video, each upload with its progress and a retry; submit.
 */
@Composable
internal fun ComposeScreen(app: AppViewModel, onPosted: (Post) -> Unit, onBack: () -> Unit) {
    val vm = viewModel { ComposeViewModel(app.api, SignedOutRef(app)::invoke) }
    val context = LocalContext.current
    var body by rememberSaveable { mutableStateOf("") }
    var visibility by rememberSaveable { mutableStateOf(Visibility.PUBLIC) }
    val pickPhotos = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(MAX_POST_PHOTOS)) { vm.stagePhotos(it) }
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) vm.addVideo { PickedVideo(context, uri) }
    }
    // Photos wait on the studio one at a time; saving there makes the edited photo a draft.
    vm.studioQueue.firstOrNull()?.let { next ->
        val source by key(next) {
            produceState<ByteArray?>(null, next) {
                value = withContext(Dispatchers.IO) { runCatching { context.contentResolver.openInputStream(next)?.use { it.readBytes() } }.getOrNull() }
                if (value == null) vm.studioQueue.remove(next)
            }
        }
        val bytes = source
        if (bytes == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { LoadingIndicator() }
        } else {
            PhotoStudio(
                bytes, StudioPurpose.POST,
                onDone = { edited -> vm.studioQueue.remove(next); vm.add(listOf<suspend () -> ByteArray>({ edited })) },
                onCancel = { vm.studioQueue.remove(next) },
                session = viewModel(key = "studio-$next"),
            )
        }
        return
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsScreens.backIcon)
            Text(localizedString(R.string.composer_heading), color = navy)
        }
        OutlinedTextField(
            value = body,
            onValueChange = { body = it },
            label = { Text(localizedString(R.string.composer_label)) },
            placeholder = { Text(localizedString(R.string.composer_placeholder)) },
            modifier = Modifier.fillMaxWidth(),
            minLines = 3,
        )
        Text(localizedString(R.string.visibility_legend), color = inkSoft)
        for ((choice, label) in listOf(Visibility.PUBLIC to R.string.visibility_public, Visibility.PRIVATE to R.string.visibility_private)) {
            Row(Modifier.selectable(visibility == choice, role = Role.RadioButton) { visibility = choice }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = visibility == choice, onClick = null)
                Text(localizedString(label))
            }
        }
        vm.drafts.forEach { draft -> DraftTile(vm, draft) }
        if (vm.overLimit) Text(localizedString(R.string.photo_limit), color = inkSoft)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { pickPhotos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                enabled = vm.room > 0,
            ) { Text(localizedString(R.string.photo_add)) }
            OutlinedButton(
                onClick = { pickVideo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) },
                enabled = vm.canAddVideo,
            ) { Text(localizedString(R.string.video_add)) }
        }
        Text(localizedString(R.string.video_limits), color = inkSoft)
        ErrorText(vm.errorCode)
        Button(
            onClick = { vm.post(body, visibility, onPosted) },
            enabled = !vm.posting && !vm.uploading && !vm.failed,
            content = ComposableSingletonsScreens.postText,
        )
    }
}

/** One attachment: its upload progress or error with a retry, its description, and remove. */
@Composable
private fun DraftTile(vm: ComposeViewModel, draft: PhotoDraft) {
    Column(Modifier.fillMaxWidth().universeCard().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(localizedString(if (draft.video) R.string.video_item else R.string.photo_item), color = navy)
        when (draft.status) {
            DraftStatus.UPLOADING -> {
                Text(localizedString(R.string.photo_uploading), color = inkSoft)
                LinearProgressIndicator(progress = { draft.progress }, modifier = Modifier.fillMaxWidth())
            }
            DraftStatus.FAILED -> {
                ErrorText(draft.errorCode)
                OutlinedButton(onClick = { vm.retry(draft) }) { Text(localizedString(R.string.photo_retry)) }
            }
            DraftStatus.DONE -> OutlinedTextField(
                value = draft.alt,
                onValueChange = { draft.alt = it },
                label = { Text(localizedString(if (draft.video) R.string.video_alt else R.string.photo_alt)) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        TextButton(onClick = { vm.remove(draft) }) {
            Icon(AppIcons.Trash, null)
            Text(localizedString(R.string.photo_remove))
        }
    }
}

/** A picked video read through the content resolver; its size is asked for once. */
internal class PickedVideo(private val context: Context, private val uri: Uri) : VideoSource {
    override val length: Long =
        runCatching { context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } }.getOrNull()?.takeIf { it >= 0 }
            ?: open().use { stream ->
                val buffer = ByteArray(64 * 1024)
                var total = 0L
                while (true) { val n = stream.read(buffer); if (n < 0) break; total += n }
                total
            }
    override fun open(): InputStream = checkNotNull(context.contentResolver.openInputStream(uri))
}
