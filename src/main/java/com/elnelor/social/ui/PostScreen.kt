package com.elnelor.social.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elnelor.social.R
import com.elnelor.social.data.Comment
import com.elnelor.social.i18n.localizedString
import java.util.UUID

/**
 * One post with its comments: like or delete the post, add a comment, delete or report one; the
 * comment opened from a notification is fetched if it is not on the first page and highlighted.
 */
@Composable
internal fun PostScreen(
    app: AppViewModel,
    postId: String,
    focusComment: String?,
    onBack: () -> Unit,
    onAuthor: (String) -> Unit,
    onReport: (kind: String, id: String) -> Unit,
) {
    // The factory runs once for this owner, so postId and focusComment from the first composition
    // stay in effect for this view model.
    val detail = viewModel { PostDetailViewModel(app.api, postId, SignedOutAction(app)::invoke, onPostChanged = {}, app.postStore, focusComment) }
    var text by rememberSaveable { mutableStateOf("") }
    // Saved across recreation, so every retry sends the same id until a send succeeds; a new id is
    // made only in the success callback.
    var requestId by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsScreens.backIcon)
            Text(localizedString(R.string.post_screen_title), color = navy)
        }
        val post = detail.post
        val error = detail.errorCode
        if (post == null) {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                when {
                    detail.loading -> LoadingIndicator()
                    // A missing post shows the unavailable text with no retry; any other error, or
                    // none, offers a retry, with "network" standing in when no error code is set.
                    error == "not_found" -> Column(verticalArrangement = ColumnGap) {
                        Text(localizedString(R.string.content_unavailable), color = navy)
                        Text(localizedString(R.string.content_unavailable_lede), color = inkSoft)
                    }
                    else -> ErrorWithRetry(error ?: "network", PostDetailRefresh(detail))
                }
            }
            // Without a post, nothing below is drawn.
            return
        }
        val comments = detail.comments
        val content = PostScreenCommentContent(comments, onAuthor, detail) { onReport("comment", it.id) }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                PostRow(
                    post, onAuthor,
                    onDelete = { detail.deletePost(onBack) },
                    onReport = { onReport("post", it.id) },
                    onLike = { detail.toggleLike() },
                    likeEnabled = !detail.busy,
                    onOpen = null,
                    errorCode = error,
                )
            }
            item {
                Column(verticalArrangement = ColumnGap) {
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        label = { Text(localizedString(R.string.comment_label)) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Button(
                        onClick = { detail.send(text, requestId) { text = ""; requestId = UUID.randomUUID().toString() } },
                        enabled = !detail.busy && text.isNotBlank(),
                        content = ComposableSingletonsScreens.commentText,
                    )
                }
            }
            // The notice that the focused comment is gone appears above the comments.
            if (detail.focusGone) item { Text(localizedString(R.string.comment_unavailable), color = inkSoft) }
            items(
                comments.size,
                key = { PostScreenItemKey({ (it as Comment).id }, comments)(it)!! },
                contentType = PostScreenItemContentType(NoContentType, comments),
            ) { index -> content(this, index) }
            item {
                when {
                    // The more button stays visible but disabled while loading; the empty text
                    // shows only when there are no comments, nothing more to fetch and no load
                    // running.
                    detail.hasMore -> OutlinedButton(onClick = PostDetailMore(detail), enabled = !detail.loading, content = ComposableSingletonsScreens.moreCommentsText)
                    comments.isEmpty() && !detail.loading -> Text(localizedString(R.string.comment_empty), color = inkSoft)
                }
            }
        }
    }
}
