/*
 * Checks two rule classes. GiftFeed keeps gift lines, drops ids it has already seen, merges
 * repeats and plays one animation at a time. LiveExclusive lets only one live kind be held at
 * once.
 */
package com.elnelor.social.live

import com.elnelor.social.data.GiftEvent
import com.elnelor.social.data.PostAuthor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LiveRulesTest {
    private val ada = PostAuthor("ada", "Ada")
    private val bo = PostAuthor("bo", "Bo")
    /**
     * The second GiftEvent argument is the id's length, so "a" gives 1 and "d" gives 1. The gift
     * code is also used for the fourth argument.
     */
    private fun gift(id: String, from: PostAuthor, code: String = "rose", quantity: Int = 1) =
        GiftEvent(id, id.length.toLong(), code, code, quantity, from)

    @Test
    fun giftFeedKeepsHistoryQuietMergesRepeatsAndPlaysInTurn() {
        val feed = GiftFeed()
        feed.apply(listOf(gift("a", ada), gift("b", bo)), 2)
        // The first batch is history: lines only, no animation.
        assertNull(feed.playing)
        // A seen id is dropped; the same sender and gift again adds to the newest line.
        feed.apply(listOf(gift("b", bo), gift("c", bo, quantity = 2), gift("d", ada, "star")), 4)
        // Worked through: "b" is dropped as already seen. "c" is Bo with the same rose, so it adds
        // 2 to Bo's line of 1, giving 3. "d" is a star, a different gift, so it starts a new Ada
        // line.
        assertEquals(listOf("Ada" to 1, "Bo" to 3, "Ada" to 1), feed.lines.map { it.senderName to it.quantity })
        assertEquals("c", feed.playing?.key)
        assertEquals(listOf("d"), feed.queued.map { it.key })
        // Finishing a key that is not the one playing leaves playing as it is.
        feed.finished("a")
        assertEquals("c", feed.playing?.key)
        feed.finished("c")
        assertEquals("d", feed.playing?.key)
        assertEquals(4L, feed.position)
    }

    @Test
    fun leavingRunsTheLeaveActionAfterReleasingSoItMayHoldAgain() {
        val exclusive = LiveExclusive()
        var left = 0
        // The leave action holds again from inside itself. That only works because leave releases
        // WATCH before it runs the action, so the action runs once and BROADCAST ends up active.
        exclusive.hold(LiveKind.WATCH) { left++; exclusive.hold(LiveKind.BROADCAST) {} }
        exclusive.leave()
        assertEquals(1, left)
        assertEquals(LiveKind.BROADCAST, exclusive.active)
    }
}
