/*
 * Reasons a live session ended, as passed to onDisconnected.
 */
package com.elnelor.social.live

enum class LiveDisconnect { REMOVED, ROOM_CLOSED, ELSEWHERE, OTHER }
