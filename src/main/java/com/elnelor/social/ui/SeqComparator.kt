package com.elnelor.social.ui

import com.elnelor.social.data.ChatMessage

/** Mesajları seq değerine göre artan sırada karşılaştırır. */
internal class SeqComparator : Comparator<ChatMessage> {
    /**
     * Equal seq values compare as zero, so order depends on the sort used.
     */
    override fun compare(a: ChatMessage, b: ChatMessage) = compareValues(a.seq, b.seq)
}
