package com.elnelor.social.ui

import com.elnelor.social.data.ChatMessage

// The chat timeline is built of these rows, in order.
sealed interface ChatRow {
    /**
     * Keys identify rows across the timeline, so they must stay distinct between rows.
     */
    val key: String

    // A date separator: `day` identifies the day, `label` is the text shown for it.
    data class Day(val label: String, val day: String) : ChatRow {
        /**
         * The "d" prefix keeps day keys apart from "m" message keys.
         */
        override val key = "d" + day
    }
    // Own messages are keyed by their client id, others by their sequence number.
    data class Sent(val message: ChatMessage) : ChatRow {
        /**
         * When clientMessageId equals the clientId of a Waiting row, both rows share a key.
         */
        override val key = if (message.fromMe) message.clientMessageId else "m" + message.seq
    }
    data class Waiting(val item: PendingMessage) : ChatRow {
        override val key = item.clientId
    }
}
