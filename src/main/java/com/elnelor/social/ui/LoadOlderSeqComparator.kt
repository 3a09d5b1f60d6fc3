/*
 * Orders chat messages by ascending seq, lowest first.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.ChatMessage

class LoadOlderSeqComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.seq, b.seq)
}
