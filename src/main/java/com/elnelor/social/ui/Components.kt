/*
 * Shared Compose pieces for the social screens: error and loading feedback, a form field, comment
 * rows and post cards. PostRow reads the localSocial and localDiscovery composition locals,
 * repeatedly checks through the API whether its post may be shown, and draws either a placeholder
 * or the full card. The card stacks the author line, MentionText body, media, and an action row of
 * SharePostButton, NotInterestedButton and Metric counters. User actions go back to the caller
 * through callbacks. Delete in both CommentRow and PostRow first passes through a saveable
 * confirmation flag and an AlertDialog.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.elnelor.social.R
import com.elnelor.social.data.Comment
import com.elnelor.social.data.MediaKind
import com.elnelor.social.data.Mention
import com.elnelor.social.data.Post
import com.elnelor.social.data.Visibility
import com.elnelor.social.i18n.L10n
import com.elnelor.social.i18n.localizedString

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One 8dp spacing that works as both a horizontal and a vertical arrangement, so Row and Column
 * can share it.
 */
val ColumnGap: Arrangement.HorizontalOrVertical = Arrangement.spacedBy(8.dp)

@Composable
internal fun ErrorText(code: String?) {
    // A null code draws nothing, so callers can pass an optional error straight through. The
    // polite live region lets screen readers announce the message when it appears or changes
    // without interrupting speech.
    if (code != null) Text(localizedString(errorText(code)), color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
}

@Composable
internal fun ErrorWithRetry(code: String, onRetry: () -> Unit) {
    // The message and the retry button are stacked and centred with the shared 8dp gap. onRetry is
    // passed to the button unchanged.
    Column(verticalArrangement = ColumnGap, horizontalAlignment = Alignment.CenterHorizontally) {
        ErrorText(code)
        OutlinedButton(onClick = onRetry) { Text(localizedString(R.string.retry)) }
    }
}

@Composable
internal fun LoadingIndicator() {
    // The label is read here because localizedString is composable and cannot be called inside the
    // non-composable semantics lambda below.
    val loading = localizedString(R.string.loading)
    CircularProgressIndicator(modifier = Modifier.semantics { contentDescription = loading })
}

@Composable
internal fun FormField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    hint: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    secret: Boolean = false,
    minLines: Int = 1
) {
    // Plain remember, not rememberSaveable, so a revealed password is masked again after the field
    // leaves composition.
    var reveal by remember { mutableStateOf(false) }
    // Masking applies only when secret is true and reveal is false. singleLine is derived from
    // minLines, so minLines = 3 gives a multi-line field of at least three lines.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        supportingText = hint?.let { { Text(it) } },
        visualTransformation = if (secret && !reveal) PasswordVisualTransformation() else VisualTransformation.None,
        trailingIcon = if (secret) ({
            // The trailing toggle exists only for secret fields. Its label names the action it
            // will perform: hide while revealed, show while masked.
            TextButton(onClick = { reveal = !reveal }) {
                Text(localizedString(if (reveal) R.string.password_hide else R.string.password_show))
            }
        }) else null,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = minLines == 1,
        minLines = minLines,
        shape = RoundedCornerShape(16.dp)
    )
}

/**
 * Thin wrapper that passes the count as the format argument of the given resource.
 */
@Composable
private fun pluralFreeCount(resId: Int, count: Long): String = localizedString(resId, count)

@Composable
internal fun CommentRow(
    comment: Comment,
    onAuthor: (String) -> Unit,
    onDelete: (Comment) -> Unit,
    onReport: (Comment) -> Unit,
    focused: Boolean = false
) {
    // rememberSaveable keeps an open confirmation dialog across recreation of the screen.
    var confirmRemove by rememberSaveable { mutableStateOf(false) }
    // The highlight is chained after the outer 14dp bottom padding, so the rounded background
    // stops above that gap, and its own 8dp padding keeps the text off the background's edge.
    val focusModifier = if (focused) Modifier
        .background(cloudDeep, RoundedCornerShape(12.dp))
        .padding(8.dp) else Modifier
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 14.dp)
            .then(focusModifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Tapping the author line reports the author's username, the same value a mention link
        // passes to onAuthor.
        AuthorLine(
            displayName = comment.author.displayName,
            username = comment.author.username,
            avatarId = comment.author.avatarId,
            createdAt = comment.createdAt,
            onClick = { onAuthor(comment.author.username) }
        )
        // The comment body is always drawn, even when empty, unlike PostRow which skips an empty
        // body.
        MentionText(comment.body, comment.mentions, onAuthor)
        // The two buttons are checked separately. A comment can show both, only one, or neither.
        FlowRow {
            // Delete only opens the dialog. onDelete runs from the dialog's confirm button.
            if (comment.canDelete) TextButton(onClick = { confirmRemove = true }) {
                Text(localizedString(R.string.delete_action))
            }
            // Reporting calls onReport at once, without confirmation.
            if (!comment.isAuthor) TextButton(onClick = { onReport(comment) }) {
                Text(localizedString(R.string.report))
            }
        }
    }
    // The dialog sits outside the Column. Confirm clears the flag before calling onDelete, so the
    // dialog closes even if the callback removes this row.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            text = { Text(localizedString(R.string.content_delete_confirm)) },
            confirmButton = {
                TextButton(onClick = { confirmRemove = false; onDelete(comment) }) {
                    Text(localizedString(R.string.delete_action))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }) {
                    Text(localizedString(R.string.cancel))
                }
            }
        )
    }
}

@Composable
private fun Metric(icon: ImageVector, count: Long, desc: String, tint: Color, enabled: Boolean, onClick: (() -> Unit)?) {
    // With onClick null no clickable modifier is added, so the counter is not announced as a
    // button. enabled = false keeps the count visible but ignores taps.
    val clickModifier = if (onClick != null) {
        Modifier.clickable(enabled = enabled, role = Role.Button, onClick = onClick)
    } else Modifier
    // clearAndSetSemantics replaces the icon's and number's semantics with the single desc string.
    // The 48dp minimum height keeps a usable touch target.
    Row(
        modifier = clickModifier
            .clearAndSetSemantics { contentDescription = desc }
            .heightIn(min = 48.dp)
            .padding(end = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
        Text("$count", color = tint)
    }
}

@Composable
@OptIn(ExperimentalLayoutApi::class)
internal fun PostRow(
    post: Post,
    onAuthor: (String) -> Unit,
    onDelete: (Post) -> Unit,
    onReport: (Post) -> Unit,
    onLike: (Post) -> Unit,
    likeEnabled: Boolean,
    onOpen: ((Post) -> Unit)?,
    errorCode: String? = null
) {
    // Saved across recreation like CommentRow's flag, so a pending delete confirmation survives.
    var confirmRemove by rememberSaveable { mutableStateOf(false) }
    val density = LocalDensity.current
    // Keyed by post.id so a reused row does not inherit another post's height. It starts at 0, so
    // a placeholder shown before any measurement has no minimum height.
    var measuredHeight by rememberSaveable(post.id) { mutableIntStateOf(0) }
    val social = localSocial.current
    val explore = localDiscovery.current
    // Hidden posts are skipped only in Discover, and only when a social context exists.
    val isHidden = explore && social?.hidden?.contains(post.id) == true
    // Returns before any state below is created, so a hidden post draws nothing, not even the
    // placeholder.
    if (isHidden) return
    // Without a social context nothing can be checked, so the post is shown. With one, it starts
    // hidden until the first check succeeds. A change of post or context resets the value.
    val canShow = remember(post.id, social) { mutableStateOf(social == null) }
    // The effect restarts whenever the post, the context or the Discover flag changes, cancelling
    // the previous loop.
    LaunchedEffect(post.id, social, explore) {
        if (social == null) return@LaunchedEffect
        // Re-check every two seconds whether the post may still be shown; any failure hides it.
        while (isActive) {
            canShow.value = try {
                // In Discover the server's available flag decides. Elsewhere the fetched post is
                // ignored and only a successful call counts as showable.
                if (explore) social.api.discoveryAvailable(post.id).available else { social.api.post(post.id); true }
            } catch (_: Throwable) { false }
            delay(2_000L)
        }
    }
    if (!canShow.value) {
        // Placeholder keeps the last measured card height so the list does not jump.
        Text(
            L10n.text(R.string.ui_icerik_denetleniyor_veya_artik_kulla_25b406),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = with(density) { measuredHeight.toDp() })
                .padding(16.dp)
        )
        return
    }
    // onSizeChanged comes first in the chain, so the height it records includes the card styling
    // and the 16dp padding, matching the placeholder's outer size.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .onSizeChanged { measuredHeight = it.height }
            .universeCard()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AuthorLine(
            displayName = post.author.displayName,
            username = post.author.username,
            avatarId = post.author.avatarId,
            createdAt = post.createdAt,
            onClick = { onAuthor(post.author.username) }
        )
        Spacer(Modifier.height(4.dp))
        // An empty body is skipped so text-only spacing does not appear under media-only posts.
        if (post.body.isNotEmpty()) MentionText(post.body, post.mentions, onAuthor)
        // If any attachment is a video, only the first video is shown and the other media are
        // ignored. Otherwise the whole media list goes to PostPhotos.
        val video = post.media.firstOrNull { it.kind == MediaKind.VIDEO }
        if (video != null) PostVideo(post.id, video) else PostPhotos(post.media)
        if (post.visibility == Visibility.PRIVATE) {
            Text(
                text = localizedString(R.string.post_private_note),
                modifier = Modifier.padding(top = 6.dp),
                color = blue,
                style = MaterialTheme.typography.labelMedium
            )
        }
        FlowRow(itemVerticalAlignment = Alignment.CenterVertically) {
            SharePostButton(post.id)
            NotInterestedButton(post.id)
            // Icon, tint and spoken description all follow likedByViewer. The description resource
            // names the action a tap will perform, and the count is passed as its argument.
            Metric(
                icon = if (post.likedByViewer) AppIcons.HeartFilled else AppIcons.Heart,
                count = post.likeCount,
                desc = pluralFreeCount(if (post.likedByViewer) R.string.like_remove else R.string.like_add, post.likeCount),
                tint = if (post.likedByViewer) blue else inkSoft,
                enabled = likeEnabled,
                onClick = { onLike(post) }
            )
            // When onOpen is null, onClick becomes null and the comment counter is shown but
            // cannot be tapped.
            Metric(
                icon = AppIcons.Bubble,
                count = post.commentCount,
                desc = pluralFreeCount(R.string.comment_count, post.commentCount),
                tint = inkSoft,
                enabled = true,
                onClick = onOpen?.let { { it(post) } }
            )
            // Owners get delete, which needs confirmation. Everyone else gets report, which runs
            // immediately.
            if (post.isOwner) TextButton(onClick = { confirmRemove = true }) {
                Text(localizedString(R.string.delete_action))
            } else TextButton(onClick = { onReport(post) }) {
                Text(localizedString(R.string.report))
            }
        }
        // Shown inside the card, under the actions. It draws nothing when errorCode is null.
        ErrorText(errorCode)
    }
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            text = { Text(localizedString(R.string.content_delete_confirm)) },
            confirmButton = {
                TextButton(onClick = { confirmRemove = false; onDelete(post) }) {
                    Text(localizedString(R.string.delete_action))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }) {
                    Text(localizedString(R.string.cancel))
                }
            }
        )
    }
}

/** The social context of the signed-in screens; null outside them. */
val localSocial = compositionLocalOf<SocialState?> { null }

/** True inside the Discover feed, where posts can be hidden as "not interested". */
val localDiscovery = compositionLocalOf { false }

/** A post or comment body with its mentions shown as links to their profiles. */
@Composable
internal fun MentionText(body: String, mentions: List<Mention>, onAuthor: (String) -> Unit) {
    val accent = blue
    val text = buildAnnotatedString {
        append(body)
        // Only mentions with 0 ≤ start < end ≤ body.length are styled. With a 5-character body, a
        // mention spanning 3 to 8 is dropped, and so is an empty one spanning 2 to 2.
        mentions.filter { it.start >= 0 && it.start < it.end && it.end <= body.length }.forEach { mention ->
            addStyle(SpanStyle(color = accent, fontWeight = FontWeight.SemiBold), mention.start, mention.end)
            // The link's tag is the username, and the click handler passes that same username to
            // onAuthor.
            addLink(LinkAnnotation.Clickable(mention.username) { onAuthor(mention.username) }, mention.start, mention.end)
        }
    }
    Text(text, color = ink, modifier = Modifier.padding(vertical = 4.dp))
}

/** Opens the share dialog of the signed-in screens for this post. */
@Composable
internal fun SharePostButton(postId: String) {
    // Outside the signed-in screens there is no context, so no button is drawn. The click only
    // assigns social.share.
    val social = localSocial.current ?: return
    TextButton(onClick = { social.share = postId }) {
        Text(localizedString(R.string.ui_sohbette_paylas_b71d5f))
    }
}

/** "Not interested" on a Discover post: hides it once the server has taken it. */
@Composable
internal fun NotInterestedButton(postId: String) {
    val social = localSocial.current ?: return
    // The button appears only in the Discover feed.
    if (!localDiscovery.current) return
    // Work launched from this scope is cancelled when the button leaves composition.
    val scope = rememberCoroutineScope()
    // Both flags are keyed by postId so a reused button starts idle and error-free for a new post.
    val busy = remember(postId) { mutableStateOf(false) }
    val error = remember(postId) { mutableStateOf(false) }
    // busy disables the button before the request starts, blocking repeat taps. Clearing and later
    // setting both flags is left to hideNotInterested, which receives them.
    TextButton(
        onClick = {
            busy.value = true
            error.value = false
            scope.launch { hideNotInterested(social, postId, error, busy) }
        },
        enabled = !busy.value,
    ) {
        // After a failure the label switches to the generic error text instead of the normal
        // action text.
        Text(localizedString(if (error.value) R.string.error_generic else R.string.ui_ilgilenmiyorum_5365a3))
    }
}
