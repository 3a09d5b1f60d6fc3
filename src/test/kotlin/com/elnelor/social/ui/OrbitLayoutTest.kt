package com.elnelor.social.ui

import org.junit.Assert.assertEquals
import org.junit.Test

/** The orbit's layout rules: slot count and radii by width, the single-card fallback, story time left. */
class OrbitLayoutTest {
    @Test
    fun aWideStageTakesTwelveSlotsOnTheSmallestRadius() {
        val layout = orbitLayout(1000f)
        assertEquals(12, layout.capacity)
        assertEquals(1000f, layout.height)
        assertEquals(464f * 0.5f, layout.innerY)
        assertEquals(132f, layout.ownerSize)
    }

    @Test
    fun aPhoneWidthFitsThreeSlotsOnTheFirstRadiusThatClearsTheHeadroom() {
        val layout = orbitLayout(320f)
        // At 320 wide the stage height is 85% of the width, where the 1000-wide stage takes the
        // full width.
        assertEquals(3, orbitCapacity(320f))
        assertEquals(320f * 0.85f, layout.height)
        assertEquals(100f * 0.65f, layout.innerY, 0.001f)
        // Font scales below 1 never shrink the headroom; above 1 it grows and fewer slots fit.
        assertEquals(layout, orbitLayout(320f, 0.5f))
        assertEquals(80f, orbitLayout(320f, 2f).nodeHeight)
    }

    @Test
    fun whenNoOrbitFitsASingleCardSitsInTheCentre() {
        val layout = orbitLayout(100f)
        assertEquals(1, layout.capacity)
        assertEquals(0f, layout.innerX)
        assertEquals(0f, layout.innerY)
        assertEquals(56f, layout.ownerSize)
    }

    @Test
    fun storyTimeLeftCountsFromTheServerClockLessTimeSinceReceipt() {
        val server = "2026-01-01T00:00:00Z"
        // The expiry is 60,000 ms after the server time, and 5,000 ms (6,000 − 1,000) have passed
        // since receipt, which leaves 55,000.
        assertEquals(55_000L, orbitStoryRemaining("2026-01-01T00:01:00Z", server, received = 1_000L, now = 6_000L))
        // A clock reading before receipt does not extend the span.
        assertEquals(60_000L, orbitStoryRemaining("2026-01-01T00:01:00Z", server, received = 6_000L, now = 1_000L))
        // A missing or unparseable expiry leaves no time at all.
        assertEquals(0L, orbitStoryRemaining(null, server, 0L, 0L))
        assertEquals(0L, orbitStoryRemaining("soon", server, 0L, 0L))
    }
}
