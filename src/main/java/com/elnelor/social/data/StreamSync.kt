/*
 * Carries one serializable sync snapshot of a stream, with its messages, removals, mute flag and
 * gifts.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent fields decode to empty lists, false or 0, and giftSeq reads the gift_seq key.
 */
@Serializable
data class StreamSync(
    val stream: StreamInfo,
    val items: List<StreamMessage> = emptyList(),
    val removed: List<String> = emptyList(),
    val muted: Boolean = false,
    val gifts: List<GiftEvent> = emptyList(),
    @SerialName("gift_seq") val giftSeq: Long = 0,
)
