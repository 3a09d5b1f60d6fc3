package com.elnelor.social.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.elnelor.social.data.GiftEvent

/**
 * The gift feed a viewer and a host read: a short history of recent lines and a short queue of
 * animations. Pure state; the animations themselves are drawn elsewhere.
 */
class GiftFeed {
    /**
     * Insertion-ordered, so first() is always the oldest remembered id.
     */
    private val seen = linkedSetOf<String>()

    /**
     * Highest next value seen; never moves backwards, even when a batch brings nothing new.
     */
    var position: Long? = null
        private set

    /** The gifts that arrived, newest last. What an audience reads. */
    var lines by mutableStateOf<List<GiftShown>>(emptyList())
        private set

    /** The animation on screen now, and the ones waiting behind it. */
    var playing by mutableStateOf<GiftShown?>(null)
        private set

    var queued by mutableStateOf<List<GiftShown>>(emptyList())
        private set

    /** How many batches brought at least one new gift. */
    var received by mutableStateOf(0L)
        private set

    /**
     * Folds a wire batch in. The first batch only fills the lines; animations start with the
     * batches after it.
     */
    fun apply(events: List<GiftEvent>, next: Long) {
        // Read before position is set below; null means this is the first batch.
        val first = position == null
        // add returns false for an id already seen, which drops duplicates within and across
        // batches.
        val fresh = events.filter { seen.add(it.id) }
        // Remember at most 500 ids, forgetting the oldest first.
        while (seen.size > GIFT_IDS_REMEMBERED) {
            seen.remove(seen.first())
        }
        // Advances even on an all-duplicate batch, so the same range is not asked for again.
        position = maxOf(position ?: 0L, next)
        if (fresh.isEmpty()) return
        received += 1

        val shown = fresh.map { GiftShown(it.id, it.sender.displayName, it.giftCode, it.giftName, it.quantity, it.fromMe) }
        // Merging runs against the current lines, so a repeat of the newest line adds up across
        // batches. E.g. 2 roses then 3 roses from one sender shows one line of 5.
        lines = shown.fold(lines, ::merged).takeLast(GIFT_LINES_KEPT)

        // The first batch is history already given, so it fills lines but plays no animation.
        if (!first) {
            // A batch of more than 6 animates only its newest gift.
            (if (shown.size > GIFT_BACKLOG) shown.takeLast(1) else shown).forEach(::enqueue)
        }
    }

    /**
     * The same sender giving the same gift again adds to the last line's quantity instead of
     * making a new line.
     */
    private fun merged(all: List<GiftShown>, one: GiftShown): List<GiftShown> {
        val last = all.lastOrNull()
        return if (last != null && last.sameGift(one)) {
            // Only the newest line merges; the same gift after a different one makes a new line.
            all.dropLast(1) + last.copy(quantity = last.quantity + one.quantity)
        } else {
            all + one
        }
    }

    private fun GiftShown.sameGift(other: GiftShown) =
        senderName == other.senderName && giftCode == other.giftCode

    private fun enqueue(one: GiftShown) {
        if (playing == null) {
            playing = one
        } else {
            // Merging folds repeats into one queued animation; takeLast(4) drops the oldest beyond
            // four.
            queued = merged(queued, one).takeLast(GIFT_QUEUE_MAX)
        }
    }

    /** The animation for [key] has played out; the next one, if any, takes the stage. */
    fun finished(key: String) {
        // A stale or repeated finish for another gift is ignored, so the queue is not skipped
        // ahead.
        if (playing?.key != key) return
        playing = queued.firstOrNull()
        queued = queued.drop(1)
    }
}
