package com.elnelor.social.live

/** Gifts queued behind the one on screen. More than this and the oldest goes. */
internal const val GIFT_QUEUE_MAX = 4

/** A batch with more gifts than this animates only its newest one. */
internal const val GIFT_BACKLOG = 6

/** How many gift lines an audience reads, newest last — older ones scroll off. */
internal const val GIFT_LINES_KEPT = 4

/** How many gift ids are remembered to drop duplicates; the oldest are forgotten first. */
internal const val GIFT_IDS_REMEMBERED = 500

/** The coin threshold for confirming a gift before it is sent. */
internal const val GIFT_CONFIRM_COINS = 100L
