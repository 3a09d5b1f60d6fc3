package com.elnelor.social.call

import androidx.compose.runtime.compositionLocalOf

/**
 * Delays in milliseconds from the start of a reconnect for each restart attempt: 3 s, 9 s, then 18
 * s.
 */
internal val RESTART_AT_MS = listOf(3_000L, 9_000L, 18_000L)

internal const val SEND_ATTEMPTS = 5
internal const val SEND_RETRY_MS = 1_000L

internal const val HEARTBEAT_MS = 15_000L
internal const val GIVE_UP_AFTER_MS = 30_000L
/**
 * How long the ended state stays visible before returning to idle.
 */
internal const val ENDED_SHOWN_MS = 2_500L

val LocalCalls = compositionLocalOf<CallCenter?> { null }
