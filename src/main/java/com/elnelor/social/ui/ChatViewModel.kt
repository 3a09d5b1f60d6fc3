package com.elnelor.social.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.ChatMessage
import com.elnelor.social.data.ConversationSummary
import com.elnelor.social.data.LiveEvent
import com.elnelor.social.data.MediaKind
import com.elnelor.social.data.MediaState
import com.elnelor.social.data.ReactionCount
import com.elnelor.social.data.Reactor
import com.elnelor.social.data.ReplyPreview
import com.elnelor.social.data.SearchPage
import com.elnelor.social.i18n.takeGraphemes
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One open conversation: loads newest-first pages, then keeps up through the live hub. */
class ChatViewModel(
    internal val api: ApiClient,
    internal val center: MessagingCenter,
    val conversationId: String,
    internal val onUnauthorized: () -> Unit,
) : ViewModel() {
    private var catchingUp = false

    var conversation by mutableStateOf<ConversationSummary?>(null)
        private set
    var messages by mutableStateOf<List<ChatMessage>>(emptyList())
        private set
    var loading by mutableStateOf(true)
        private set
    var errorCode by mutableStateOf<String?>(null)
        private set
    var hasOlder by mutableStateOf(false)
        private set
    var loadingOlder by mutableStateOf(false)
        private set
    var olderError by mutableStateOf<String?>(null)
        private set
    /** The read mark we last reported, so scrolling does not resend. */
    private var readSent = 0L
    /** The read mark of the peer. */
    var peerRead by mutableLongStateOf(0L)
        internal set
    /** The peer deleted the chat. */
    var closed by mutableStateOf(false)
        internal set
    internal val sending = mutableSetOf<String>()
    internal val jobs = mutableMapOf<String, Job>()

    /** The voice recorder for this chat. */
    internal val recording = VoiceRecording(center.kit.capture(), center.kit.scratch, viewModelScope)

    /** The single playback controller. */
    val playback = VoicePlayback(api, center.kit, viewModelScope)
    var draftPhoto by mutableStateOf<DraftPhoto?>(null)
        private set
    /** The message being answered. */
    var replyTarget by mutableStateOf<ChatMessage?>(null)
        private set
    /** The peer is writing. */
    var peerTyping by mutableStateOf(false)
        internal set
    internal var peerTypingJob: Job? = null
    private var typingIdle: Job? = null
    private var typingSince = 0L
    /** A jump target waiting for its message to load. */
    var revealing by mutableStateOf<Long?>(null)
        private set
    var actionError by mutableStateOf<String?>(null)
        internal set
    var draftError by mutableStateOf<String?>(null)
        private set
    /** The message being edited. */
    var editing by mutableStateOf<ChatMessage?>(null)
        private set
    /** The media id of the video in the on screen player. */
    var openVideo by mutableStateOf<String?>(null)

    val pending: List<PendingMessage>
        get() = center.pending[conversationId].orEmpty()

    init {
        load()
        // Resume anything an earlier chat left mid send.
        pending.filter { it.status == PendingStatus.SENDING }.forEach { deliver(it) }
        viewModelScope.launch { center.events.collect(ChatViewModelEventCollector(this@ChatViewModel)) }
    }

    fun load() {
        loading = true
        errorCode = null
        viewModelScope.launch {
            try {
                val summary = api.conversation(conversationId)
                // Both calls finish before any state changes, so a failure leaves the previous
                // state untouched.
                val slice = api.messages(conversationId)
                conversation = summary
                // Takes the larger value so a slower response cannot move either read mark
                // backwards.
                readSent = maxOf(readSent, slice.readSeq)
                peerRead = maxOf(peerRead, slice.peerReadSeq)
                hasOlder = slice.hasMore
                merge(slice.items)
            } catch (error: ApiException) {
                fail(error)
            } finally {
                loading = false
            }
        }
    }

    private fun fail(error: ApiException) {
        if (error.status == 401) {
            onUnauthorized()
            return
        }
        errorCode = error.code
    }

    /** Folds messages in by seq, keeping the newest version of each. */
    internal fun merge(more: List<ChatMessage>) {
        if (more.isEmpty()) return
        val bySeq = messages.associateBy { it.seq }.toMutableMap()
        for (message in more) {
            val current = bySeq[message.seq]
            // A tombstone never comes back to life.
            if (current != null && (
                current.deleted || (!message.deleted && message.version < current.version)
            )) continue
            bySeq[message.seq] = message
        }
        messages = bySeq.values.sortedBy { it.seq }
        // Our own copy is stored now, so its local file is no longer the source.
        val confirmedIds = more.filter { it.fromMe }.map { it.clientMessageId }.toSet()
        if (confirmedIds.isNotEmpty()) {
            pending.filter { it.clientId in confirmedIds }.forEach { it.file?.let(::File)?.delete() }
            setPending(pending.filter { it.clientId !in confirmedIds })
        }
    }

    private fun setPending(list: List<PendingMessage>) {
        // An empty list removes the key, so the map never holds empty entries.
        if (list.isEmpty()) center.pending.remove(conversationId)
        else center.pending[conversationId] = list
    }

    internal fun update(clientId: String, transform: (PendingMessage) -> PendingMessage) {
        setPending(pending.map { if (it.clientId == clientId) transform(it) else it })
    }

    /**
     * Brings the list level with the current cursor so the bottom of the screen is the real
     * bottom.
     */
    fun catchUp() {
        if (catchingUp || conversation == null) return
        catchingUp = true
        viewModelScope.launch {
            try {
                // Drain the whole gap page by page.
                while (true) {
                    // Uses the newest seq in the list, or 0 when it is empty, as the cursor.
                    val slice = api.messagesAfter(conversationId, lastSeq())
                    merge(slice.items)
                    peerRead = maxOf(peerRead, slice.peerReadSeq)
                    // An empty page also ends the loop, so a server that reports more but returns
                    // nothing cannot keep it spinning.
                    if (!slice.hasMore || slice.items.isEmpty()) break
                }
            } catch (error: ApiException) {
                if (error.status == 401) onUnauthorized()
                // A missing conversation during catch up is treated as the chat being closed.
                if (error.status == 404) closed = true
            } finally {
                catchingUp = false
            }
        }
    }

    internal fun lastSeq() = messages.lastOrNull()?.seq ?: 0L

    /** The older page, for when the reader scrolls to the top. */
    fun loadOlder() {
        val first = messages.firstOrNull() ?: return
        if (loadingOlder || !hasOlder) return
        loadingOlder = true
        olderError = null
        viewModelScope.launch {
            try {
                val slice = api.messagesBefore(conversationId, first.seq)
                // Concatenating the older page first, then keying by seq, keeps the already loaded
                // copy when both pages contain the same seq.
                messages = (slice.items + messages).associateBy { it.seq }.values.sortedBy { it.seq }
                hasOlder = slice.hasMore
            } catch (error: ApiException) {
                if (error.status == 401) onUnauthorized() else olderError = error.code
            } finally {
                loadingOlder = false
            }
        }
    }

    /** The stored state of an edited or deleted message. */
    internal fun changed(message: ChatMessage) {
        merge(listOf(message))
        // A reply preview copies its target: refresh every bubble that quotes it.
        val target = messages.firstOrNull { it.seq == message.seq } ?: return
        // The quoted kind prefers the reference kind, then maps the media kind. Audio is voice,
        // video is video, and any other media is photo.
        val kind = target.reference?.kind
            ?: target.media?.kind?.let {
                when (it) {
                    MediaKind.AUDIO -> "voice"
                    MediaKind.VIDEO -> "video"
                    else -> "photo"
                }
            }
        messages = messages.map { bubble ->
            val quote = bubble.replyTo ?: return@map bubble
            if (quote.seq != target.seq) bubble
            else bubble.copy(
                replyTo = quote.copy(
                    gone = target.deleted,
                    kind = if (target.deleted) null else kind,
                    excerpt = if (target.deleted) "" else takeGraphemes(target.body, 120),
                ),
            )
        }
        // A gone message cannot be answered, edited, or left as the open player's source.
        if (target.deleted) {
            if (replyTarget?.seq == target.seq) replyTarget = null
            if (editing?.seq == target.seq) editing = null
            openVideo?.let { id ->
                if (id == messages.firstOrNull { it.seq == target.seq }?.media?.id) openVideo = null
            }
            stopIfPlayingGone()
        }
    }

    /** Stops the player once its voice note left the list. */
    private fun stopIfPlayingGone() {
        val current = playback.current ?: return
        // A local file path is not a listed message, so it keeps playing.
        if (current.startsWith("/")) return
        // Stops playback unless some message that is not deleted still carries the playing media
        // id.
        if (messages.none { !it.deleted && it.media?.id == current }) playback.stop()
    }

    /** Removes a message that something else took away. */
    internal fun dropHidden(seq: Long) {
        messages = messages.filter { it.seq != seq }
        stopIfPlayingGone()
    }

    fun startEdit(message: ChatMessage) {
        replyTarget = null
        editing = message
    }

    fun cancelEdit() {
        editing = null
    }

    fun saveEdit(text: String, done: () -> Unit) {
        val message = editing ?: return
        val body = text.trim()
        if (body.isEmpty() && message.media == null) return
        viewModelScope.launch {
            try {
                val stored = api.editMessage(conversationId, message.seq, body, message.version)
                changed(stored)
                editing = null
                done()
            } catch (error: ApiException) {
                if (error.status == 401) onUnauthorized()
                // A version conflict pulls newer messages so the list catches up after the failed
                // edit.
                if (error.code == "edit_conflict") catchUp()
                actionError = error.code
            }
        }
    }

    /** Erases for both sides, server first. */
    fun deleteForEveryone(message: ChatMessage) {
        viewModelScope.launch {
            try {
                changed(api.deleteForEveryone(conversationId, message.seq))
            } catch (error: ApiException) {
                if (error.status == 401) onUnauthorized()
                actionError = error.code
            }
        }
    }

    /** Hides a message from our side only, server first. */
    fun deleteForMe(message: ChatMessage) {
        viewModelScope.launch {
            try {
                api.deleteForMe(conversationId, message.seq)
                dropHidden(message.seq)
            } catch (error: ApiException) {
                if (error.status == 401) onUnauthorized()
                actionError = error.code
            }
        }
    }

    /**
     * Searches this conversation, one page at a time.
     */
    suspend fun search(query: String, beforeSeq: Long?): SearchPage =
        api.searchMessages(conversationId, query, beforeSeq)

    internal fun setReactions(seq: Long, reactions: List<ReactionCount>) {
        messages = messages.map {
            if (it.seq == seq) it.copy(reactions = reactions) else it
        }
    }

    /** Answers a message. */
    fun replyTo(message: ChatMessage) {
        replyTarget = message
    }

    fun cancelReply() {
        replyTarget = null
    }

    private fun takeReply(): ReplyPreview? {
        val target = replyTarget ?: return null
        replyTarget = null
        return ReplyPreview(
            seq = target.seq,
            fromMe = target.fromMe,
            kind = target.reference?.kind
                ?: target.media?.kind?.let {
                    when (it) {
                        MediaKind.AUDIO -> "voice"
                        MediaKind.VIDEO -> "video"
                        else -> "photo"
                    }
                },
            excerpt = takeGraphemes(target.body, 120),
        )
    }

    fun react(message: ChatMessage, emoji: String) {
        // This is read before the launch, so the toggle decision uses the reactions as they were
        // when the user tapped.
        val mine = message.reactions.firstOrNull { it.mine }?.emoji
        viewModelScope.launch { react(mine, emoji, message) }
    }

    /** The full list, for the drill-down sheet. */
    suspend fun reactors(seq: Long): List<Reactor> = api.reactors(conversationId, seq).items

    fun clearActionError() {
        actionError = null
    }

    /** Loads older pages until a message is in the list, then marks it as the jump target. */
    fun reveal(seq: Long) {
        viewModelScope.launch {
            try {
                // Stops once the message is loaded or there are no older pages. An empty list also
                // stops it, because there is no cursor to page from.
                while (messages.none { it.seq == seq } && hasOlder) {
                    val first = messages.firstOrNull() ?: break
                    val slice = api.messagesBefore(conversationId, first.seq)
                    messages = (slice.items + messages).associateBy { it.seq }.values.sortedBy { it.seq }
                    hasOlder = slice.hasMore
                }
                // Only sets the target when the message was actually found, so a seq that is never
                // loaded leaves the target unchanged.
                if (messages.any { it.seq == seq }) revealing = seq
            } catch (error: ApiException) {
                if (error.status == 401) onUnauthorized()
                actionError = error.code
            }
        }
    }

    fun revealed() {
        revealing = null
    }

    /**
     * A keystroke in the composer.
     */
    fun typed(text: String) {
        typingIdle?.cancel()
        if (text.isBlank()) {
            stopTyping()
            return
        }
        val now = System.currentTimeMillis()
        // Re-sends "typing" at most every 2.5 seconds while keys keep coming. After 4 seconds with
        // no keystroke, it sends "stopped".
        if (now - typingSince > 2500) {
            center.sendTyping(conversationId, true)
            typingSince = now
        }
        typingIdle = viewModelScope.launch {
            delay(4000)
            stopTyping()
        }
    }

    private fun stopTyping() {
        typingIdle?.cancel()
        // A zero start time means no typing frame went out, so no stop frame is sent either.
        if (typingSince != 0L) center.sendTyping(conversationId, false)
        typingSince = 0L
    }

    /**
     * The live connection dropped, and with it the peer's last "typing" frame: the
     * indicator must not outlive the connection that carried it.
     */
    fun connectionLost() {
        peerTypingJob?.cancel()
        peerTyping = false
    }

    /**
     * Queues a text message and starts delivering it; false when nothing was queued.
     */
    fun send(body: String): Boolean {
        val text = body.trim()
        // The limit counts code points, not UTF-16 chars. An emoji outside the BMP counts as one.
        val tooLong = text.codePointCount(0, text.length) > 2000
        if (tooLong) actionError = "message_too_long"
        if (text.isEmpty() || tooLong || closed) return false
        clearActionError()
        typingIdle?.cancel()
        // Resetting the start time without sending "stopped" means the next keystroke announces
        // typing at once.
        typingSince = 0L
        val message = PendingMessage(
            clientId = UUID.randomUUID().toString(),
            body = text,
            replyTo = takeReply(),
        )
        setPending(pending + message)
        deliver(message)
        return true
    }

    fun retry(clientId: String) {
        val message = pending.firstOrNull { it.clientId == clientId } ?: return
        deliver(message)
    }

    fun discard(clientId: String) {
        val message = pending.firstOrNull { it.clientId == clientId } ?: return
        // The in-flight job is cancelled before the entry is removed, so a finishing send cannot
        // bring it back.
        jobs.remove(clientId)?.cancel()
        sending.remove(clientId)
        setPending(pending.filter { it.clientId != clientId })
        message.file?.let(::File)?.delete()
        // Tell the server to drop the upload too.
        message.uploadKey?.let { key ->
            viewModelScope.launch { runCatching { api.cancelUpload(key) } }
        }
    }

    fun cancelUpload(clientId: String) = discard(clientId)

    /**
     * A photo was picked: its bytes become the drafted photo.
     */
    fun choosePhoto(read: suspend () -> ByteArray) {
        draftError = null
        viewModelScope.launch {
            try {
                val bytes = read()
                val dest = center.kit.scratch.newOutgoing("photo")
                withContext(Dispatchers.IO) { dest.writeBytes(bytes) }
                // The previous draft's file is deleted only after the new file is written, so a
                // failed read keeps the old draft.
                draftPhoto?.file?.delete()
                draftPhoto = DraftPhoto(
                    file = dest,
                    video = false,
                    durationMs = null,
                )
            } catch (error: ApiException) {
                draftError = error.code
            }
        }
    }

    /**
     * A video was picked: `copy` writes it into our own scratch file and returns its
     * duration in milliseconds; a file that is too big or too long is deleted and never
     * becomes the draft.
     */
    fun chooseVideo(copy: suspend (File) -> Int) {
        draftError = null
        viewModelScope.launch {
            val dest = center.kit.scratch.newOutgoing("video")
            try {
                val durationMs = copy(dest)
                // At most 100 MiB.
                if (dest.length() > 104_857_600L) {
                    throw ApiException("body_too_large", 0)
                }
                // A minute, with half a second of slack.
                if (durationMs > 60_500) {
                    throw ApiException("video_too_long", 0)
                }
                draftPhoto?.file?.delete()
                draftPhoto = DraftPhoto(
                    file = dest,
                    video = true,
                    durationMs = durationMs,
                )
            } catch (error: ApiException) {
                // The scratch file is removed on every rejection, so a rejected video never leaves
                // a file behind.
                dest.delete()
                draftError = error.code
            }
        }
    }

    /**
     * Throws away the drafted photo or video and its file.
     */
    fun dropPhoto() {
        draftPhoto?.file?.delete()
        draftPhoto = null
        draftError = null
    }

    /** Queues the drafted photo or video with its caption; false when nothing was queued. */
    fun sendPhoto(caption: String): Boolean {
        val draft = draftPhoto ?: return false
        val text = caption.trim()
        // An empty caption is allowed here, unlike a text message, because the media is the
        // content.
        val tooLong = text.codePointCount(0, text.length) > 2000
        if (tooLong) actionError = "message_too_long"
        if (tooLong || closed) return false
        clearActionError()
        // The draft is cleared before delivery, so the pending item owns the file from here on.
        draftPhoto = null
        typingIdle?.cancel()
        typingSince = 0L
        val message = PendingMessage(
            clientId = UUID.randomUUID().toString(),
            body = text,
            kind = if (draft.video) PendingKind.VIDEO else PendingKind.PHOTO,
            file = draft.file.absolutePath,
            uploadKey = UUID.randomUUID().toString(),
            durationMs = draft.durationMs,
            replyTo = takeReply(),
        )
        setPending(pending + message)
        deliver(message)
        return true
    }

    /** Queues a recorded voice note and starts delivering it. */
    fun sendVoice(voice: RecordedVoice) {
        // The chat is gone: the recording is dropped.
        if (closed) {
            voice.file.delete()
            return
        }
        val message = PendingMessage(
            clientId = UUID.randomUUID().toString(),
            body = "",
            kind = PendingKind.VOICE,
            file = voice.file.absolutePath,
            // One key for the whole upload, minted here so a retry reuses it.
            uploadKey = UUID.randomUUID().toString(),
            durationMs = voice.durationMs,
            replyTo = takeReply(),
        )
        setPending(pending + message)
        deliver(message)
    }

    /** One delivery at a time per message; a second caller is a double tap. */
    internal fun deliver(pending: PendingMessage) {
        // The set guards against a second delivery of the same client id while one is in flight;
        // the job map lets discard cancel it. Both entries are cleared in the finally block, so a
        // failed send can be retried.
        if (!sending.add(pending.clientId)) return
        update(pending.clientId) { it.copy(status = PendingStatus.SENDING, errorCode = null) }
        jobs[pending.clientId] = viewModelScope.launch {
            // The upload must finish before the send so the message carries a ready media id;
            // a text message uploads nothing and passes null.
            deliverItem(pending)
        }
    }

    /** Uploads the pending item's file as the media it needs, the id the send carries. */
    internal suspend fun uploadFor(pending: PendingMessage): String? {
        if (pending.kind == PendingKind.TEXT) return null
        val file = File(pending.file ?: throw ApiException("file_missing", 0))
        if (!file.exists()) throw ApiException("file_missing", 0)
        val key = pending.uploadKey ?: throw ApiException("file_missing", 0)
        val report: (Float) -> Unit = { fraction ->
            viewModelScope.launch { setUploadProgress(pending, fraction) }
        }
        val first = when (pending.kind) {
            PendingKind.PHOTO -> {
                val bytes = withContext(Dispatchers.IO) { file.readBytes() }
                api.uploadMessagePhoto(key, bytes, report)
            }
            PendingKind.VIDEO -> api.uploadMessageVideo(key, file, report)
            else -> api.uploadVoice(key, file, report)
        }
        update(pending.clientId) { it.copy(progress = null, processing = first.state == MediaState.PROCESSING) }
        // Wait while the server is still processing the upload.
        var current = first
        var waited = 0
        // Polls every 800 ms until the media leaves PROCESSING. A video gets 180 seconds (225
        // polls) and anything else 60 seconds (75 polls) before giving up with processing_slow.
        while (current.state == MediaState.PROCESSING) {
            val limit = if (pending.kind == PendingKind.VIDEO) 180_000 else 60_000
            if (waited >= limit) throw ApiException("processing_slow", 0)
            delay(800)
            waited += 800
            current = api.uploadStatus(key)
        }
        // A failed processing state ends the delivery with the server's code, or processing_failed
        // when it gave none, so the pending item shows as FAILED.
        if (current.state == MediaState.FAILED) {
            throw ApiException(current.errorCode ?: "processing_failed", 422)
        }
        update(pending.clientId) { it.copy(mediaId = current.id, processing = false) }
        return current.id
    }

    override fun onCleared() {
        stopTyping()
        playback.stop()
        recording.cancel()
        super.onCleared()
    }

    /** Sends a read mark up to the newest message shown, at most once per value. */
    fun seen(seq: Long) {
        val before = readSent
        // Only a larger seq is reported, and readSent is raised before the request so scrolling
        // cannot send it again.
        if (seq <= before) return
        readSent = seq
        viewModelScope.launch {
            try {
                // The ticket is taken before the request, so applyCount can tell this response's
                // unread count from newer ones.
                val ticket = center.countTicket()
                val state = api.markConversationRead(conversationId, seq)
                center.applyCount(ticket, state.unreadConversations)
            } catch (error: ApiException) {
                if (error.status == 401) onUnauthorized()
                // Best effort, but try again next time the bottom is seen.
                if (readSent == seq) readSent = before
            }
        }
    }
}
