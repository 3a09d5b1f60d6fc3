package com.elnelor.social.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.StreamInfo
import com.elnelor.social.data.StreamMessage
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Canlı yayının sohbet akışı: mesajlar seq'e göre sıralı tutulur, en yeni 200'ü
 * kalır, sunucunun bildirdiği silinenler çıkarılır; hediyeler de aynı eşitlemeyle
 * gelir, ayrı bir uç yoktur.
 */
class LiveChat(
    private val api: ApiClient,
    private val streamId: () -> String?,
    private val onUnauthorized: () -> Unit,
    private val onStream: (StreamInfo, Boolean) -> Unit,
    private val onClosed: (ApiException) -> Unit,
    private val scope: CoroutineScope,
) {
    var items by mutableStateOf<List<StreamMessage>>(emptyList())
        private set

    /** Kullanıcının bu yayında susturulmuş olup olmadığı. */
    var muted by mutableStateOf(false)
        private set

    var sending by mutableStateOf(false)
        private set

    /** Son gönderimin API hata kodu; hata yoksa null. */
    var failed by mutableStateOf<String?>(null)
        private set

    /** Eşitlemeyle gelen hediye akışı. */
    val gifts = GiftFeed()

    private var lastSeq: Long? = null
    private var pending: Pair<String, String>? = null

    // Eşitlemeler arasında en az ~1.5 sn bırakılır.
    private var lastSync = 0L
    internal var syncing = false
    internal var wanted = false

    fun nudge() {
        // While a sync is running, extra nudges collapse into a single follow-up sync rather than
        // queueing one each.
        if (syncing) {
            wanted = true
            return
        }
        // Sends are spaced from the start of the previous read. If the last sync began 400 ms ago,
        // this waits 1100 ms. A negative value means no wait.
        val wait = SYNC_AT_MOST_EVERY_MS - (System.currentTimeMillis() - lastSync)
        syncing = true
        scope.launch {
            if (wait > 0) delay(wait)
            read()
            syncing = false
            if (wanted) {
                wanted = false
                nudge()
            }
        }
    }

    internal suspend fun read() {
        val id = streamId() ?: return
        // lastSync is stamped before the request, so the 1.5 s spacing counts from when the
        // request starts.
        lastSync = System.currentTimeMillis()
        try {
            val sync = api.streamSync(
                id,
                lastSeq,
                gifts.position,
            )
            gifts.apply(sync.gifts, sync.giftSeq)
            // Aynı seq'li mesajlardan yenisi kalır; seq'e göre sıralanır, silinenler çıkarılır.
            items = (items + sync.items)
                .associateBy { it.seq }
                .values
                .sortedBy { it.seq }
                .filter { it.id !in sync.removed.toSet() }
                .takeLast(CHAT_KEPT)
            // If every item was filtered out, the newest seq from the response is still used. That
            // way the cursor keeps advancing past removed messages.
            val newest = items.lastOrNull()?.seq ?: sync.items.lastOrNull()?.seq
            // lastSeq never moves backwards. After the first sync with no messages it becomes 0,
            // so later requests always carry a cursor.
            lastSeq = when {
                newest != null -> maxOf(lastSeq ?: 0L, newest)
                lastSeq == null -> 0L
                else -> lastSeq
            }
            muted = sync.muted
            onStream(sync.stream, true)
        } catch (e: ApiException) {
            when {
                // Other error statuses are ignored. The next nudge simply tries again.
                e.status == 401 -> onUnauthorized()
                e.status == 404 || e.status == 409 -> onClosed(e)
            }
        }
    }

    /**
     * Mesajı gönderir. Aynı metin yeniden denenirse aynı istek kimliği kullanılır.
     */
    fun send(text: String, onSent: () -> Unit) {
        val id = streamId() ?: return
        val body = text.trim()
        // Blank text is dropped. A send made while another is in flight is also dropped, not
        // queued.
        if (body.isEmpty() || sending) return
        // A retry with the same trimmed text reuses the stored key, so the server can treat it as
        // the same request. Different text gets a new key.
        val key = pending?.takeIf { it.first == body }?.second ?: UUID.randomUUID().toString()
        pending = body to key
        sending = true
        failed = null
        scope.launch {
            try {
                api.sendStreamMessage(id, body, key)
                pending = null
                onSent()
                nudge()
            } catch (e: ApiException) {
                // On failure pending is kept, so the next send of the same text reuses its key.
                if (e.status == 401) onUnauthorized() else failed = e.code
                if (e.code == "stream_muted") muted = true
            } finally {
                sending = false
            }
        }
    }

    /** Mesajı listeden hemen çıkarır, sunucuda siler ve yeniden eşitler. */
    fun remove(message: StreamMessage) {
        val id = streamId() ?: return
        // The message is removed locally first. A failed server delete is ignored, and the
        // following nudge resyncs.
        items = items.filterNot { it.id == message.id }
        scope.launch {
            runCatching { api.removeStreamMessage(id, message.id) }
            nudge()
        }
    }

    /** Mesajın yazarına kullanıcı adıyla moderasyon eylemi uygular; hatalar yok sayılır. */
    fun moderate(message: StreamMessage, action: String) {
        val id = streamId() ?: return
        scope.launch {
            runCatching { api.moderateStream(id, message.author.username, action) }
        }
    }
}
