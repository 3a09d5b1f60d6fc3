/*
 * Draws the messaging screens in Jetpack Compose: the conversation list with a pin and mute menu
 * on each row, the tab icon's badge, and the chat for one conversation. ChatScreen builds the
 * timeline oldest first with chatRows, reverses it into a reversed LazyColumn so the newest row
 * sits at the bottom, and hands every bubble one MessageActions object that calls back into the
 * ChatViewModel. Several effects watch the list through snapshotFlow to track seen messages, load
 * older pages, decide whether to follow new rows, and stop playback while a call holds the audio.
 * The composer, mic gestures, voice bar, message menu, reactors dialog and in-chat search all read
 * and change the same ChatViewModel, and the dialogs appear while their local state (menuFor,
 * reactorsFor, chat.openVideo) is non-null. The small private composables at the top wrap one
 * localized label or one tinted icon each.
 */
package com.elnelor.social.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elnelor.social.call.CallButtons
import com.elnelor.social.data.ChatMessage
import com.elnelor.social.data.ConversationSummary
import com.elnelor.social.data.MediaKind
import com.elnelor.social.data.Reactor
import com.elnelor.social.data.SearchHit
import com.elnelor.social.i18n.L10n
import com.elnelor.social.push.ConversationOnScreen
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.elnelor.social.R
import com.elnelor.social.i18n.localizedString

/**
 * The BoxScope receiver is not used in the body, but it means this can only be called from inside
 * a Box.
 */
@Composable
private fun BoxScope.chatBadgeIcon() {
    Icon(AppIcons.Chat, contentDescription = null, tint = Navy)
}

@Composable
private fun RowScope.moreConversationsLabel() {
    Text(localizedString(R.string.messages_more_conversations))
}

@Composable
private fun pinIcon() {
    Icon(AppIcons.Pin, contentDescription = null, tint = Navy)
}

@Composable
private fun bellIcon() {
    Icon(AppIcons.Bell, contentDescription = null, tint = Navy)
}

@Composable
private fun mutedIcon() {
    Icon(AppIcons.Muted, contentDescription = null, tint = Navy)
}

@Composable
private fun deleteEveryoneTitle() {
    Text(localizedString(R.string.messages_delete_everyone_title))
}

@Composable
private fun deleteEveryoneNote() {
    Text(localizedString(R.string.messages_delete_everyone_note))
}

/**
 * Shows the same text as deleteForEveryoneLabel; this one takes a RowScope receiver so it can
 * serve as button content, while the other is a plain menu label.
 */
@Composable
private fun RowScope.deleteForEveryoneButtonLabel() {
    Text(localizedString(R.string.messages_delete_for_everyone), color = Ember)
}

@Composable
private fun RowScope.discardLabel() {
    Text(localizedString(R.string.messages_discard))
}

@Composable
private fun RowScope.olderLabel() {
    Text(localizedString(R.string.messages_older))
}

@Composable
private fun RowScope.newBelowLabel() {
    Text(localizedString(R.string.messages_new_below))
}

@Composable
private fun replyLabel() {
    Text(localizedString(R.string.messages_reply), color = Navy)
}

@Composable
private fun replyIcon() {
    Icon(AppIcons.Reply, contentDescription = null, tint = Navy)
}

@Composable
private fun copyLabel() {
    Text(localizedString(R.string.messages_copy), color = Navy)
}

@Composable
private fun copyIcon() {
    Icon(AppIcons.Copy, contentDescription = null, tint = Navy)
}

@Composable
private fun editLabel() {
    Text(localizedString(R.string.messages_edit), color = Navy)
}

@Composable
private fun editIcon() {
    Icon(AppIcons.Pencil, contentDescription = null, tint = Navy)
}

@Composable
private fun deleteForMeLabel() {
    Text(localizedString(R.string.messages_delete_for_me), color = Navy)
}

@Composable
private fun trashIcon() {
    Icon(AppIcons.Trash, contentDescription = null, tint = Navy)
}

@Composable
private fun deleteForEveryoneLabel() {
    Text(localizedString(R.string.messages_delete_for_everyone), color = Ember)
}

@Composable
private fun deleteTrashIcon() {
    Icon(AppIcons.Trash, contentDescription = null, tint = Ember)
}

@Composable
private fun RowScope.closePhotoLabel() {
    Text(localizedString(R.string.photo_close))
}

@Composable
private fun reactorsTitle() {
    Text(localizedString(R.string.messages_reactors_title))
}

@Composable
private fun RowScope.retryLabel() {
    Text(localizedString(R.string.retry))
}

@Composable
private fun RowScope.discardSoftLabel() {
    Text(localizedString(R.string.messages_discard), color = InkSoft)
}

@Composable
private fun RowScope.closePhotoWhiteLabel() {
    Text(localizedString(R.string.photo_close), color = Color.White)
}

@Composable
private fun cancelReplyIcon() {
    Icon(AppIcons.Close, contentDescription = localizedString(R.string.messages_cancel_reply), tint = Navy)
}

@Composable
private fun RowScope.cancelEditLabel() {
    Text(localizedString(R.string.messages_cancel_edit))
}

@Composable
private fun RowScope.changePhotoLabel() {
    Text(localizedString(R.string.messages_change_photo))
}

@Composable
private fun RowScope.removePhotoLabel() {
    Text(localizedString(R.string.messages_remove_photo), color = InkSoft)
}

@Composable
private fun voiceDeleteIcon() {
    Icon(AppIcons.Trash, contentDescription = localizedString(R.string.voice_delete), tint = Ember)
}

@Composable
private fun voiceSendIcon() {
    Icon(AppIcons.Send, contentDescription = localizedString(R.string.voice_send), tint = Color.White)
}

@Composable
private fun voiceStopIcon() {
    Icon(AppIcons.Stop, contentDescription = localizedString(R.string.voice_stop), tint = Color.White)
}

@Composable
private fun attachPhotoIcon() {
    Icon(AppIcons.Image, contentDescription = localizedString(R.string.messages_attach_photo), tint = Navy)
}

@Composable
private fun attachVideoIcon() {
    Icon(AppIcons.Video, contentDescription = localizedString(R.string.messages_attach_video), tint = Navy)
}

@Composable
private fun saveEditIcon() {
    Icon(AppIcons.Check, contentDescription = localizedString(R.string.messages_save_edit), tint = Color.White)
}

@Composable
private fun submitIcon() {
    Icon(AppIcons.Send, contentDescription = localizedString(R.string.messages_submit), tint = Color.White)
}

@Composable
private fun closeBackIcon() {
    Icon(AppIcons.Back, contentDescription = localizedString(R.string.photo_close), tint = Navy)
}

@Composable
private fun searchLabel() {
    Text(localizedString(R.string.messages_search_label))
}

@Composable
private fun RowScope.searchMoreLabel() {
    Text(localizedString(R.string.messages_search_more))
}

// --- The conversation list (the Messages tab) -------------------------------------------------

/** The Messages tab: the conversations, pinned first, each with its unread count. */
@Composable
internal fun ConversationListScreen(app: AppViewModel, onOpen: (String) -> Unit) {
    // The factory runs only when this owner has no stored ConversationListViewModel yet; later
    // recompositions get the stored instance back, so the app passed on those calls is not read
    // again.
    val viewModel = viewModel { ConversationListViewModel(app.api, app.messaging, SignedOutAction(app)) }
    val open: (ConversationSummary) -> Unit = { onOpen(it.id) }
    // Keyed on the error itself, so a new error restarts the effect and cancels the run started
    // for the old one; a null error starts nothing.
    LaunchedEffect(viewModel.actionError) { if (viewModel.actionError != null) clearActionErrorAfterDelay(viewModel) }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box { chatBadgeIcon() }
            Text(localizedString(R.string.messages_title), color = Navy, modifier = Modifier.padding(8.dp))
        }
        ErrorText(viewModel.actionError)
        val items = viewModel.items
        // The order of the cases matters: loading is checked before the error, so a reload with an
        // empty list shows the spinner instead of the old error, and the empty text appears only
        // when there is neither loading nor an error.
        when {
            items.isEmpty() && viewModel.loading -> CircularProgressIndicator()
            items.isEmpty() && viewModel.errorCode != null ->
                ErrorWithRetry(viewModel.errorCode!!, remember(viewModel) { ConversationRetryAction(viewModel) })
            items.isEmpty() -> Text(localizedString(R.string.messages_empty), color = InkSoft)
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // The key lambda reads each summary's id, so a row keeps its own state, such as its
            // open menu, when the list shifts after a reload or a page load.
            items(items.size, key = ItemKeyAt({ it.id }, items), contentType = ItemContentTypeAt({ null }, items)) { index ->
                ConversationItem(items, index, open, viewModel)
            }
            // With no items this error is already shown above the list, so it is added inside the
            // list only when there are items.
            if (items.isNotEmpty() && viewModel.errorCode != null) item {
                ErrorWithRetry(viewModel.errorCode!!, ConversationRetryAction(viewModel))
            }
            // While an error is shown its retry takes the place of this button; the button is
            // disabled during loading so a second tap cannot start another request.
            if (viewModel.hasMore && viewModel.errorCode == null) item {
                OutlinedButton(onClick = LoadMoreAction(viewModel), enabled = !viewModel.loading) { moreConversationsLabel() }
            }
        }
    }
}

/** One conversation: the peer, the last message, unread count, pin and mute with their menu. */
@Composable
internal fun ConversationRow(
    conversation: ConversationSummary,
    onOpen: (ConversationSummary) -> Unit,
    onPreferences: (ConversationSummary, Boolean?, String?) -> Unit,
) {
    // Whether this row's menu is open; it is local to the row and is never held in the view model.
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().clickable { onOpen(conversation) }.padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        UserAvatar(conversation.peer.avatarId, conversation.peer.displayName, 40.dp)
        Column(Modifier.weight(1f)) {
            Text(conversation.peer.displayName, color = Navy)
            // A media message without a caption shows its kind.
            val preview = conversation.lastMessagePreview?.takeIf { it.isNotBlank() } ?: when (conversation.lastMessageKind) {
                "photo" -> localizedString(R.string.messages_photo)
                "video" -> localizedString(R.string.messages_video)
                "audio" -> localizedString(R.string.messages_voice)
                "post" -> localizedString(R.string.ui_bir_gonderi_paylasti_8a5fc0)
                else -> null
            }
            if (preview != null) {
                // The "you" prefix is added only to a preview that exists and only when the last
                // message was ours.
                val prefix = if (conversation.lastMessageFromMe) localizedString(R.string.messages_you_word) + ": " else ""
                Text(prefix + preview, color = InkSoft, maxLines = 1)
            }
        }
        if (conversation.pinned) pinIcon()
        if (conversation.muted) mutedIcon()
        // Only a positive count shows a badge; zero shows nothing.
        if (conversation.unread > 0) {
            Badge(Modifier.padding(4.dp)) { Text(conversation.unread.toString()) }
        }
        Box {
            IconButton(onClick = { menu = true }) {
                Icon(AppIcons.More, contentDescription = localizedString(R.string.messages_conversation_menu), tint = Navy)
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Closes the menu first, then reports the choice; the pin item passes a value only
                // for pinned and the mute items only for mute, leaving the other as null.
                val choose: (Boolean?, String?) -> Unit = { pinned, mute -> menu = false; onPreferences(conversation, pinned, mute) }
                DropdownMenuItem(
                    text = { Text(localizedString(if (conversation.pinned) R.string.messages_unpin else R.string.messages_pin)) },
                    leadingIcon = { pinIcon() },
                    onClick = { choose(!conversation.pinned, null) },
                )
                // A muted conversation offers only unmute ("off"); an unmuted one offers three
                // lengths, sent as the strings "8h", "week" and "forever".
                if (conversation.muted) {
                    DropdownMenuItem(text = { Text(localizedString(R.string.messages_unmute)) }, leadingIcon = { bellIcon() }, onClick = { choose(null, "off") })
                } else {
                    DropdownMenuItem(text = { Text(localizedString(R.string.messages_mute_8h)) }, leadingIcon = { mutedIcon() }, onClick = { choose(null, "8h") })
                    DropdownMenuItem(text = { Text(localizedString(R.string.messages_mute_week)) }, onClick = { choose(null, "week") })
                    DropdownMenuItem(text = { Text(localizedString(R.string.messages_mute_forever)) }, onClick = { choose(null, "forever") })
                }
            }
        }
    }
}

/** The Messages tab's icon with the number of conversations holding unread messages. */
@Composable
internal fun MessagesTabIcon(unread: Long) {
    // The badge is drawn only for a positive count, and the number is shown as it comes, with no
    // cap.
    BadgedBox(badge = { if (unread > 0) Badge { Text(unread.toString()) } }) {
        Icon(AppIcons.Chat, contentDescription = null)
    }
}

// --- One conversation --------------------------------------------------------------------------

/** What a bubble can ask of the chat: answer it, open its menu, react, list who reacted, play its video. */
internal class MessageActions(
    val reply: (ChatMessage) -> Unit,
    val menu: (ChatMessage) -> Unit,
    val react: (ChatMessage, String) -> Unit,
    val reactors: (ChatMessage) -> Unit,
    val video: (String) -> Unit,
)

/** The reactions a message menu offers. */
private val quickReactions = listOf("❤️", "😂", "👍", "😮", "😢")

/** The local date and time of a server timestamp; null when it does not parse. */
internal fun localDateTime(iso: String): LocalDateTime? =
    runCatching { OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime() }.getOrNull()

/** The timeline oldest first: a day separator before each day's first message, then what is still sending. */
internal fun chatRows(messages: List<ChatMessage>, pending: List<PendingMessage>): List<ChatRow> {
    // Walks the messages in the order given and opens a new Day row whenever the local date
    // changes. For example, two messages on one day and one on the next give Day, Sent, Sent, Day,
    // Sent.
    val rows = mutableListOf<ChatRow>()
    var day: LocalDate? = null
    for (message in messages) {
        val date = localDateTime(message.createdAt)?.toLocalDate()
        // A timestamp that does not parse gives a null date, so its message joins the current day
        // with no separator, and the day being tracked stays the same.
        if (date != null && date != day) {
            day = date
            // Both LocalDate.now() and localDateTime use the system default zone, so "today" is
            // judged in the same zone as the messages. Any other day, yesterday included, is
            // formatted as a medium localized date in the L10n locale.
            val label = if (date == LocalDate.now()) L10n.text(R.string.messages_today)
                else date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(L10n.locale()))
            // The row key is the ISO form of the date, which is different for each day in the
            // timeline.
            rows += ChatRow.Day(label, date.toString())
        }
        rows += ChatRow.Sent(message)
    }
    // Pending messages always come after every stored message, whatever their time, so in the
    // reversed list they sit at the very bottom.
    pending.forEach { rows += ChatRow.Waiting(it) }
    return rows
}

@Composable
internal fun ChatScreen(app: AppViewModel, conversationId: String, onBack: () -> Unit) {
    // The key is the conversation id, so each conversation gets its own ChatViewModel in the
    // store, and opening another id gives another instance.
    val chat = viewModel(key = conversationId) { ChatViewModel(app.api, app.messaging, conversationId, SignedOutAction(app)) }
    ConversationOnScreen(conversationId)
    val list = rememberLazyListState()
    // Holds the seq of the message to highlight; ChatRowItem reads it for each row.
    val highlight = remember { mutableStateOf<Long?>(null) }
    var menuFor by remember { mutableStateOf<ChatMessage?>(null) }
    var reactorsFor by remember { mutableStateOf<ChatMessage?>(null) }
    var searching by remember { mutableStateOf(false) }
    // Built once per chat, so every row receives the same instance. The menu and reactors
    // callbacks only set local state, and that state opens the dialogs at the end of this
    // function.
    val actions = remember(chat) {
        MessageActions(
            reply = chat::replyTo,
            menu = { menuFor = it },
            react = chat::react,
            reactors = { reactorsFor = it },
            video = { chat.openVideo = it },
        )
    }
    LaunchedEffect(chat) { trackSeenMessages(list, chat) }
    // Sends a pair of the last visible index and the total item count, or (0 to 0) when nothing is
    // visible. With reverseLayout the last visible item is the topmost, oldest one on screen.
    // snapshotFlow emits only when the pair changes.
    LaunchedEffect(chat) {
        snapshotFlow { list.layoutInfo.visibleItemsInfo.lastOrNull()?.index?.let { it to list.layoutInfo.totalItemsCount } ?: (0 to 0) }
            .collect(ChatBodyLoadOlderCollector(chat))
    }
    // Restarts each time the connection flag flips, but only acts when the flag turns false.
    LaunchedEffect(app.messaging.connected) { if (!app.messaging.connected) chat.connectionLost() }
    // A call taking the audio stops the voice note playing and the one being recorded.
    LaunchedEffect(chat) { snapshotFlow { app.calls.busy }.collect(ChatBodyPlaybackCollector(chat)) }
    // revealing holds a seq. It is copied into the local highlight before chat.revealed() is
    // called; if revealing then turns null, the restarted effect returns at once and leaves the
    // highlight in place.
    LaunchedEffect(chat.revealing) {
        val seq = chat.revealing ?: return@LaunchedEffect
        highlight.value = seq
        chat.revealed()
    }
    // Following the newest row while near it; rows arriving away from it raise the "new messages below" button.
    val following = remember { mutableStateOf(true) }
    val news = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(list) {
        // Emits on every change in the item count or the scroll position. The IntRef is created
        // once for this collector, so its value carries over from one emission to the next.
        snapshotFlow { Triple(list.layoutInfo.totalItemsCount, list.firstVisibleItemIndex, list.firstVisibleItemScrollOffset) }
            .collect(ChatBodyFollowCollector(Ref.IntRef(), following))
    }
    LaunchedEffect(list) { snapshotFlow { following.value }.collect(ChatBodyNewsCollector(news)) }
    // Restarts when the newest stored seq or the number of pending messages changes, and also on
    // first composition. While following it scrolls to the latest row; otherwise it raises the
    // "new messages below" flag.
    LaunchedEffect(chat.messages.lastOrNull()?.seq, chat.pending.size) { if (following.value) scrollToLatest(list) else news.value = true }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(4.dp)) {
            IconButton(onClick = onBack) { closeBackIcon() }
            val peer = chat.conversation?.peer
            Column(Modifier.weight(1f)) {
                Text(peer?.displayName.orEmpty(), color = Navy)
                if (chat.peerTyping) Text(localizedString(R.string.messages_typing), color = InkSoft)
            }
            IconButton(onClick = { searching = !searching }, content = ComposableSingletonsScreens.messagesSearchIcon)
            // The call buttons appear only once the conversation and its peer have loaded.
            if (peer != null) CallButtons(conversationId, peer)
        }
        if (!app.messaging.connected) Text(localizedString(R.string.messages_reconnecting), color = InkSoft, modifier = Modifier.padding(horizontal = 8.dp))
        if (searching) ChatSearch(chat, onClose = { searching = false })
        val failed = chat.errorCode
        // A load error replaces the action-error line, so only one of the two is shown at a time.
        if (failed != null) ErrorWithRetry(failed, chatLoadAction(chat)) else ErrorText(chat.actionError)
        if (chat.closed) Text(localizedString(R.string.messages_closed), color = Ember, modifier = Modifier.padding(8.dp))
        // asReversed gives a reversed view of the list. With reverseLayout index 0 is drawn at the
        // bottom: [Day, A, B, Pending] becomes [Pending, B, A, Day], so the pending row sits
        // lowest and the day separator sits above its messages.
        val rows = chatRows(chat.messages, chat.pending).asReversed()
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp), state = list, reverseLayout = true) {
            // Stable row keys let the list keep its position and each row's state when older pages
            // are added or pending rows turn into stored ones.
            items(rows.size, key = { rows[it].key }) { index ->
                ChatRowItem(rows[index], chat, actions, highlight)
            }
            // Added after all rows, so in the reversed layout it is drawn at the top, above the
            // oldest message; its error, when there is one, takes the button's place.
            if (chat.hasOlder) item {
                val older = chat.olderError
                if (older != null) ErrorWithRetry(older, ChatBodyLoadOlder(chat))
                else OutlinedButton(onClick = ChatBodyLoadOlder(chat), enabled = !chat.loadingOlder) { olderLabel() }
            }
        }
        // Drawn below the list, outside it; a tap scrolls in a coroutine from this screen's scope.
        if (news.value) TextButton(onClick = { scope.launch { scrollToLatest(list) } }, Modifier.align(Alignment.CenterHorizontally)) {
            Text(localizedString(R.string.messages_new_below))
        }
        ChatComposer(app, chat)
    }
    // The dialogs come after the Column so they overlay the screen; each one's dismiss clears the
    // state that shows it.
    menuFor?.let { message -> MessageMenu(chat, message, actions, onDismiss = { menuFor = null }) }
    reactorsFor?.let { message -> ReactorsDialog(chat, message, onDismiss = { reactorsFor = null }) }
    chat.openVideo?.let { ChatVideo(app, chat, it) }
}

/** The video message being watched, on black: closed by its Close, by the app going to the background, or by a call taking the audio. */
@Composable
private fun ChatVideo(app: AppViewModel, chat: ChatViewModel, id: String) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the id, so a new video starts without the previous one's failure.
    val failed = remember(id) { mutableStateOf(false) }
    // One player per video id, created once and reused across recompositions while that id stays
    // open.
    val player = remember(id) { app.videos.newPlayer(context, id) }
    // Clearing openVideo takes ChatVideo out of ChatScreen's composition, which disposes the
    // effect below.
    val close = { chat.openVideo = null }
    // Registers the lifecycle observer and the player listener. The onDispose result is built from
    // the lifecycle, the observer, the player, the listener and app.videos, and it runs when the
    // player changes or the dialog leaves the screen.
    DisposableEffect(player) {
        // ON_STOP closes the video when the app goes to the background.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) close() }
        val listener = ChatVideoErrorListener(failed)
        lifecycle.addObserver(observer)
        player.addListener(listener)
        ChatVideoDisposable(lifecycle, observer, player, listener, app.videos)
    }
    // Watches the call-busy flag for as long as this player lives and gives each value to a
    // collector that holds close.
    LaunchedEffect(player) { snapshotFlow { app.calls.busy }.collect(ChatVideoCloseCollector(close)) }
    // usePlatformDefaultWidth = false lets the dialog fill the whole screen width instead of the
    // platform's dialog width.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            if (failed.value) Text(localizedString(R.string.video_open_failed), color = Color.White, modifier = Modifier.align(Alignment.Center))
            else PlayerSurface(player, Modifier.fillMaxSize())
            TextButton(onClick = close, modifier = Modifier.align(Alignment.TopEnd)) { closePhotoWhiteLabel() }
        }
    }
}

/** The drafted photo's or video's thumbnail, read off the main thread. */
@Composable
private fun DraftPreview(draft: DraftPhoto) {
    // Starts as null, so nothing is drawn until decoding finishes; a new draft restarts the
    // producer. The file is read on Dispatchers.IO.
    val preview by produceState<ImageBitmap?>(null, draft) {
        value = withContext(Dispatchers.IO) {
            // A video gives a frame read from its path. A photo has its bytes read, then decoded;
            // when the bytes are null the preview stays null.
            if (draft.video) readLocalVideoFrame(draft.file.path) else readLocalPhotoBytes(draft.file)?.let { decodeUncachedSocialPhoto(it) }
        }
    }
    preview?.let { Image(it, localizedString(if (draft.video) R.string.messages_video_preview else R.string.messages_photo_preview), Modifier.size(48.dp), contentScale = ContentScale.Crop) }
}

/** The composer: the quoted or edited message, the drafted photo, the voice recorder, the text box. */
@Composable
private fun ChatComposer(app: AppViewModel, chat: ChatViewModel) {
    // Keyed on chat, so another conversation starts with an empty text box.
    var text by remember(chat) { mutableStateOf("") }
    val editing = chat.editing
    // Entering edit mode fills the box with the message body. Leaving edit mode does not clear it
    // here; cancelling clears it below, and saving clears it through its callback.
    LaunchedEffect(editing) { if (editing != null) text = editing.body }
    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        chat.replyTarget?.let { target ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(localizedString(R.string.messages_replying_to), color = InkSoft)
                    Text(target.body, maxLines = 1, color = Navy)
                }
                IconButton(onClick = chat::cancelReply) { cancelReplyIcon() }
            }
        }
        if (editing != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(localizedString(R.string.messages_editing), color = InkSoft, modifier = Modifier.weight(1f))
                TextButton(onClick = { chat.cancelEdit(); text = "" }) { cancelEditLabel() }
            }
        }
        chat.draftPhoto?.let { draft ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                DraftPreview(draft)
                Text(localizedString(if (draft.video) R.string.messages_video_ready else R.string.messages_photo_ready), modifier = Modifier.weight(1f))
                TextButton(onClick = chat::dropPhoto) { removePhotoLabel() }
            }
        }
        ErrorText(chat.draftError)
        VoiceBar(chat)
        val context = LocalContext.current
        // GetContent gives null when the picker is cancelled, and that is ignored. choosePhoto
        // receives a lambda, so the bytes are read only when the view model calls it.
        val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) chat.choosePhoto { pickedPhotoBytes(context, uri) }
        }
        // The video copier is passed as a function reference in the same way, so copying is left
        // to the view model.
        val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) chat.chooseVideo(PickedVideoCopier(context, uri)::invoke)
        }
        // Attaching is offered only when not editing and the conversation is not closed.
        if (editing == null && !chat.closed) Row {
            IconButton(onClick = { pickPhoto.launch("image/*") }) { attachPhotoIcon() }
            IconButton(onClick = { pickVideo.launch("video/*") }) { attachVideoIcon() }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it; chat.typed(it) },
                label = { Text(localizedString(R.string.messages_send)) },
                modifier = Modifier.weight(1f),
                enabled = !chat.closed,
            )
            // The mic shows only when there is nothing else to send: not editing, no draft, and
            // blank text. Typing any non-blank character swaps it for the send button alone.
            if (editing == null && chat.draftPhoto == null && text.isBlank()) {
                MicButton(app, chat)
            }
            IconButton(
                onClick = {
                    when {
                        editing != null -> chat.saveEdit(text) { text = "" }
                        chat.draftPhoto != null -> if (chat.sendPhoto(text)) text = ""
                        else -> if (chat.send(text)) text = ""
                    }
                },
                modifier = Modifier.background(Navy, RoundedCornerShape(50)),
            ) { if (editing != null) saveEditIcon() else submitIcon() }
        }
    }
}

/**
 * The mic: a tap starts a locked take; a hold records until released, sliding left cancels it and up locks it.
 * The microphone is asked for first; a refusal, or a call holding the audio, refuses the start with its notice.
 */
@Composable
private fun MicButton(app: AppViewModel, chat: ChatViewModel) {
    val recording = chat.recording
    // The notice code is chosen in order: a refused permission comes first, then a busy call, and
    // otherwise null.
    val start = { locked: Boolean, refused: Boolean ->
        recording.start(locked, if (refused) "voice_permission_denied" else if (app.calls.busy) "voice_busy" else null)
    }
    // After the permission prompt the take always starts locked, whether a tap or a hold asked for
    // it.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> start(true, !granted) }
    // With the microphone already granted, the take starts at once and a hold stays unlocked;
    // otherwise the permission prompt is launched.
    val begin: (Boolean) -> Unit = { locked -> if (app.calls.platform.hasMicrophone()) start(locked, false) else ask.launch(Manifest.permission.RECORD_AUDIO) }
    // The gesture coroutine is started once per chat by pointerInput(chat). Each callback is
    // wrapped in rememberUpdatedState so that coroutine always calls the lambda from the latest
    // composition, not the one from the first.
    val tap = rememberUpdatedState { begin(true) }
    val hold = rememberUpdatedState { begin(false) }
    val cancel = rememberUpdatedState { recording.cancel(); recording.clearNotice() }
    val lock = rememberUpdatedState { recording.lock() }
    // When finish returns null nothing is sent and the notice is kept.
    val release = rememberUpdatedState<() -> Unit> { recording.finish()?.let { recording.clearNotice(); chat.sendVoice(it) } }
    Icon(
        AppIcons.Mic,
        contentDescription = localizedString(R.string.voice_record),
        modifier = Modifier.pointerInput(chat) { awaitEachGesture { micButtonGestures(80.dp.toPx(), 80.dp.toPx(), tap, hold, cancel, lock, release) } }
            .semantics { onClick { tap.value(); true } }.padding(12.dp),
        tint = Navy,
    )
}

/** The recorder's state: a running timer (held: slide to cancel; locked: delete and stop), or the finished take to send or throw away. */
@Composable
private fun VoiceBar(chat: ChatViewModel) {
    val recording = chat.recording
    val delete = { recording.cancel(); recording.clearNotice() }
    // A notice is shown above whatever state the recorder is in; errorText maps its code to a
    // string resource.
    recording.notice?.let { Text(L10n.text(errorText(it)), color = Ember) }
    when (val state = recording.state) {
        RecordState.Idle -> Unit
        is RecordState.Recording -> Row(verticalAlignment = Alignment.CenterVertically) {
            // Minutes are not wrapped. For example, 75_500 ms gives 75_500 / 60_000 = 1 minute and
            // 75 % 60 = 15 seconds, so "1:15".
            Text("%d:%02d".format(recording.elapsedMs / 60_000, recording.elapsedMs / 1000 % 60), modifier = Modifier.weight(1f))
            Text(localizedString(if (state.locked) R.string.voice_recording_locked else R.string.voice_slide_hint), color = InkSoft)
            // Only a locked take shows delete and stop buttons; a held take shows just the slide
            // hint, because the finger controls it.
            if (state.locked) {
                IconButton(onClick = delete) { voiceDeleteIcon() }
                IconButton(onClick = { recording.stopToPreview() }, modifier = Modifier.background(Ember, RoundedCornerShape(50))) { voiceStopIcon() }
            }
        }
        is RecordState.Preview -> Row(verticalAlignment = Alignment.CenterVertically) {
            // Plays or pauses the finished take's local file through the chat's shared playback.
            IconButton(onClick = { chat.playback.toggleLocal(state.file) }) {
                Icon(if (chat.playback.playing) AppIcons.Pause else AppIcons.Play, contentDescription = null, tint = Navy)
            }
            Text("%d:%02d".format(state.durationMs / 60_000, state.durationMs / 1000 % 60), modifier = Modifier.weight(1f))
            IconButton(onClick = delete) { voiceDeleteIcon() }
            IconButton(
                onClick = { chat.playback.stop(); recording.clearNotice(); recording.takePreview()?.let(chat::sendVoice) },
                modifier = Modifier.background(Navy, RoundedCornerShape(50)),
            ) { voiceSendIcon() }
        }
    }
}

/** A day's separator in the timeline. */
@Composable
internal fun DaySeparator(label: String) {
    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
        Text(label, color = InkSoft)
    }
}

/** A stored message: ours on the right, the peer's on the left; swipe right to answer it. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SentBubble(
    message: ChatMessage,
    read: Boolean,
    playback: VoicePlayback,
    peerName: String,
    highlighted: Boolean,
    actions: MessageActions,
) {
    // The horizontal drag offset in pixels, read by the offset modifier below.
    val drag = remember { mutableStateOf(0f) }
    // Lets the drag handler read the latest message, even though its coroutine restarts only when
    // seq or deleted changes.
    val current = rememberUpdatedState(message)
    Row(
        Modifier.fillMaxWidth()
            .offset { IntOffset(drag.value.roundToInt(), 0) }
            .pointerInput(message.seq, message.deleted) { with(SentBubbleDragHandler(message, 120f, actions, drag, current, 200f)) { invoke() } },
        horizontalArrangement = if (message.fromMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // Peer messages get a small avatar drawn from the name alone, since no avatar id is
        // passed.
        if (!message.fromMe) UserAvatar(null, peerName, 24.dp)
        Column(
            Modifier.padding(4.dp).widthIn(max = 260.dp)
                .background(if (highlighted) Sky else if (message.fromMe) CloudDeep else Cloud, RoundedCornerShape(12.dp))
                .combinedClickable(onClick = { if (!message.deleted) actions.menu(message) }, onLongClick = { if (!message.deleted) actions.menu(message) })
                .padding(8.dp),
        ) {
            // The quote comes before the deleted check, so a deleted message still shows what it
            // answered.
            message.replyTo?.let { quote ->
                Text(if (quote.gone) localizedString(R.string.messages_quote_gone) else quote.excerpt, color = InkSoft, maxLines = 2)
            }
            if (message.deleted) {
                Text(localizedString(R.string.messages_deleted), color = InkSoft)
                // Leaves the Column early, skipping media, the card, the body, the edited and read
                // markers, and the reactions.
                return@Column
            }
            message.media?.let { media ->
                when (media.kind) {
                    MediaKind.AUDIO -> Column {
                        // True only for the voice note loaded into the shared playback; only that
                        // one shows the speed button and the slider.
                        val current = playback.current == media.id
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            IconButton(onClick = { playback.toggleRemote(media.id) }) {
                                val playing = current && playback.playing
                                Icon(if (playing) AppIcons.Pause else AppIcons.Play, contentDescription = localizedString(if (playing) R.string.voice_pause else R.string.voice_play), tint = Navy)
                            }
                            // A missing duration shows as 0:00.
                            Text("%d:%02d".format((media.durationMs ?: 0) / 60_000, (media.durationMs ?: 0) / 1000 % 60), color = InkSoft)
                            val speedLabel = localizedString(R.string.voice_speed)
                            if (current) TextButton(onClick = playback::cycleSpeed, modifier = Modifier.semantics { contentDescription = speedLabel }) {
                                // Drops a trailing ".0", so a speed of 1.0 shows "1x" and 1.5
                                // shows "1.5x".
                                Text(playback.speed.toString().removeSuffix(".0") + "x", color = Navy)
                            }
                        }
                        // The range ends at 1 or more, so a zero duration still gives the slider a
                        // range of 0..1 instead of an empty one.
                        if (current) Slider(playback.positionMs.toFloat(), { playback.seek(it.toInt()) }, valueRange = 0f..playback.durationMs.coerceAtLeast(1).toFloat())
                        if (media.id in playback.failed) Text(localizedString(R.string.messages_status_failed), color = Ember)
                    }
                    MediaKind.VIDEO -> TextButton(onClick = { actions.video(media.id) }) { Text(localizedString(R.string.video_play_chat), color = Navy) }
                    else -> RemotePhoto(media.id, "small", localizedString(R.string.messages_photo), ContentScale.Fit, Modifier.size(160.dp))
                }
            }
            // The card starts from the reference that came with the message and is reset when that
            // reference changes.
            message.reference?.let { loaded ->
                val social = localSocial.current
                var card by remember(loaded) { mutableStateOf(loaded) }
                val owner = LocalLifecycleOwner.current
                val scope = rememberCoroutineScope()
                // The card asks again each time the screen resumes, so a post deleted meanwhile shows as gone.
                DisposableEffect(owner, message.seq) {
                    val observer = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME && social != null) scope.launch {
                            // A failed fetch is ignored and the previous card stays on screen.
                            runCatching { social.api.referenceCard(message.conversationId, message.seq) }.onSuccess { card = it }
                        }
                    }
                    owner.lifecycle.addObserver(observer)
                    SharedReferenceCardDisposable(owner, observer)
                }
                // The card opens its post only when it is available and localSocial is present.
                Column(Modifier.clickable(enabled = card.available && social != null) { social?.post(card.id) }) {
                    Text(if (card.available) card.author?.displayName.orEmpty() else localizedString(R.string.content_unavailable), color = Navy)
                    Text(card.excerpt.orEmpty(), color = InkSoft, maxLines = 3)
                }
            }
            // An empty body, such as a photo without a caption, draws no text.
            if (message.body.isNotEmpty()) Text(message.body, color = Ink)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (message.editedAt != null) Text(localizedString(R.string.messages_edited), color = InkSoft)
                // The read marker applies only to our messages.
                if (message.fromMe && read) Text(localizedString(R.string.messages_read), color = InkSoft)
            }
            if (message.reactions.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Tapping a chip sends that same emoji through react; a long press opens the list
                // of who reacted.
                message.reactions.forEach { reaction ->
                    Text(
                        "${reaction.emoji} ${reaction.count}",
                        modifier = Modifier.combinedClickable(
                            onClick = { actions.react(message, reaction.emoji) },
                            onLongClick = { actions.reactors(message) },
                        ),
                    )
                }
            }
        }
    }
}

/** A message of ours not yet stored: its progress, or its failure with retry and discard. */
@Composable
internal fun WaitingBubble(item: PendingMessage, chat: ChatViewModel) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        Column(Modifier.padding(4.dp).widthIn(max = 260.dp).background(CloudDeep, RoundedCornerShape(12.dp)).padding(8.dp)) {
            // Media kinds get a label or the mic icon; text adds nothing above the body.
            when (item.kind) {
                PendingKind.PHOTO -> Text(localizedString(R.string.messages_photo), color = Navy)
                PendingKind.VIDEO -> Text(localizedString(R.string.messages_video), color = Navy)
                PendingKind.VOICE -> Icon(AppIcons.Mic, contentDescription = null, tint = Navy)
                PendingKind.TEXT -> Unit
            }
            if (item.body.isNotEmpty()) Text(item.body, color = Ink)
            // A failed message offers retry and discard, both addressed by its clientId.
            if (item.status == PendingStatus.FAILED) {
                Text(localizedString(R.string.messages_not_sent), color = Ember)
                ErrorText(item.errorCode)
                Row {
                    TextButton(onClick = { chat.retry(item.clientId) }) { retryLabel() }
                    TextButton(onClick = { chat.discard(item.clientId) }) { discardSoftLabel() }
                }
            } else {
                // With a null progress no bar is drawn at all.
                item.progress?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.width(160.dp)) }
                // Not processing gives "sending". While processing, voice gets its own text and
                // every other kind gets the video-processing text.
                val status = if (!item.processing) R.string.messages_sending else if (item.kind == PendingKind.VOICE) R.string.voice_processing else R.string.messages_video_processing
                Text(localizedString(status), color = InkSoft)
                // Cancelling is offered only while the upload has a key.
                if (item.uploadKey != null) TextButton(onClick = { chat.cancelUpload(item.clientId) }) { Text(localizedString(R.string.messages_cancel_upload)) }
            }
        }
    }
}

/** The long-press menu of a message: react, reply, copy, edit, delete for me or for everyone. */
@Composable
private fun MessageMenu(chat: ChatViewModel, message: ChatMessage, actions: MessageActions, onDismiss: () -> Unit) {
    // MessageMenu leaves the composition when menuFor is cleared, so each time the menu opens it
    // starts outside the confirmation.
    var confirm by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // One dialog: the menu, or the confirmation that deleting for everyone asks for.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = if (confirm) { { deleteEveryoneTitle() } } else null,
        confirmButton = {
            if (confirm) TextButton(onClick = { onDismiss(); chat.deleteForEveryone(message) }) { deleteForEveryoneButtonLabel() }
        },
        dismissButton = { if (confirm) TextButton(onClick = onDismiss) { Text(localizedString(R.string.call_cancel)) } },
        text = {
            if (confirm) deleteEveryoneNote()
            else Column {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each quick reaction closes the menu, then reacts with that emoji.
                    quickReactions.forEach { emoji ->
                        TextButton(onClick = { onDismiss(); actions.react(message, emoji) }) { Text(emoji) }
                    }
                }
                MenuItem({ replyIcon() }, { replyLabel() }) { onDismiss(); actions.reply(message) }
                // Copies the body only, which is empty for a media message without text.
                MenuItem({ copyIcon() }, { copyLabel() }) { onDismiss(); clipboard.setText(AnnotatedString(message.body)) }
                if (message.canEdit) MenuItem({ editIcon() }, { editLabel() }) { onDismiss(); chat.startEdit(message) }
                MenuItem({ trashIcon() }, { deleteForMeLabel() }) { onDismiss(); chat.deleteForMe(message) }
                // Does not close the dialog; it switches the same dialog into confirmation.
                if (message.canDeleteForEveryone) MenuItem({ deleteTrashIcon() }, { deleteForEveryoneLabel() }) { confirm = true }
            }
        },
    )
}

@Composable
private fun MenuItem(icon: @Composable () -> Unit, label: @Composable () -> Unit, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        icon()
        label()
    }
}

/** Who reacted to a message with what. */
@Composable
private fun ReactorsDialog(chat: ChatViewModel, message: ChatMessage, onDismiss: () -> Unit) {
    // Both states are keyed on seq; while reactors is null nothing is listed.
    var reactors by remember(message.seq) { mutableStateOf<List<Reactor>?>(null) }
    var failed by remember(message.seq) { mutableStateOf<String?>(null) }
    LaunchedEffect(message.seq) {
        // Only ApiException is caught, and its code becomes the error shown.
        try { reactors = chat.reactors(message.seq) } catch (e: com.elnelor.social.data.ApiException) { failed = e.code }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { reactorsTitle() },
        confirmButton = { TextButton(onClick = onDismiss) { closePhotoLabel() } },
        text = {
            Column {
                ErrorText(failed)
                reactors?.forEach { Text("${it.emoji}  ${it.user.displayName}") }
            }
        },
    )
}

/** Search in this conversation: hits newest first; a hit opens its message in the timeline. */
@Composable
private fun ChatSearch(chat: ChatViewModel, onClose: () -> Unit) {
    val loading = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val items = remember { mutableStateOf<List<SearchHit>>(emptyList()) }
    val more = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf<String?>(null) }
    val searched = remember { mutableStateOf(false) }
    // The loader holds every state of this search and is built once per chat; all of them reset
    // when the search bar closes, because it leaves the composition.
    val loader = remember(chat) { SearchLoader(chat, loading, query, items, more, failed) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Changing the query does not clear the current results; only a new search does.
            OutlinedTextField(value = query.value, onValueChange = { query.value = it }, label = { searchLabel() }, modifier = Modifier.weight(1f), singleLine = true)
            IconButton(
                enabled = query.value.isNotBlank() && !loading.value,
                onClick = {
                    items.value = emptyList()
                    failed.value = null
                    searched.value = true
                    scope.launch { loader.load() }
                },
            ) { Icon(AppIcons.Search, contentDescription = localizedString(R.string.search_submit), tint = Navy) }
        }
        ErrorText(failed.value)
        // "No results" shows only after a finished search that returned nothing and no error.
        if (searched.value && !loading.value && items.value.isEmpty() && failed.value == null) {
            Text(localizedString(R.string.messages_search_none), color = InkSoft)
        }
        val hits = items.value
        // Rebuilt on each composition with the current hits and called with the item scope and the
        // index.
        val row = SearchHitItem(hits, onClose, chat)
        // The result list is capped at 200dp high.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 200.dp)) {
            items(hits.size) { row(this, it) }
            if (more.value) item {
                // Calls the same load without clearing the results; it is disabled while a load
                // runs.
                TextButton(onClick = { scope.launch { loader.load() } }, enabled = !loading.value) { searchMoreLabel() }
            }
        }
    }
}
