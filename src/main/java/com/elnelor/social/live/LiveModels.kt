package com.elnelor.social.live

import com.elnelor.social.data.StreamInfo

import java.time.Duration
import java.time.OffsetDateTime

internal const val ON_AIR_POLL_MS = 1_000L
internal const val RECONNECT_ATTEMPTS = 3

internal const val HEARTBEAT_EVERY_MS = 15_000L

internal const val RENEW_EVERY_MS = 60_000L
internal const val CHAT_KEPT = 200

internal const val SYNC_EVERY_MS = 5_000L

internal const val SYNC_AT_MOST_EVERY_MS = 1_500L

/**
 * Yayın süresi telefonun saatinden değil, sunucunun "şu an"ından hesaplanır.
 * Tarihler okunamazsa null döner; negatif süre sıfıra çekilir.
 */
fun liveSeconds(stream: StreamInfo): Long? {
    // A stream without liveAt has no running time to show.
    val livedAt = stream.liveAt ?: return null
    // Any parse failure of either timestamp yields null instead of throwing.
    return runCatching {
        Duration.between(OffsetDateTime.parse(livedAt), OffsetDateTime.parse(stream.serverNow))
            .seconds.coerceAtLeast(0)
    }.getOrNull()
}
