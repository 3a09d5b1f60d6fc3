/*
 * Turns a link or notification URI into one typed target, or null if any check fails. Https links
 * on one host map to a public profile or post, and the custom notice scheme maps the mail, chat,
 * activity and call hosts.
 */
package com.elnelor.social.push

import android.net.Uri

sealed interface NoticeTarget {
    data class Chat(val conversationId: String) : NoticeTarget
    data class Mail(val uid: Long, val validity: Long, val registration: String) : NoticeTarget
    data class Activity(val notificationId: String) : NoticeTarget
    data class Call(val callId: String, val answer: Boolean) : NoticeTarget
    data class PublicPost(val postId: String) : NoticeTarget
    data class PublicProfile(val username: String) : NoticeTarget

    companion object {
        /**
         * This checks only for 36 hex digits or hyphens in any order, not UUID grouping.
         */
        private val ID = Regex("^[0-9a-fA-F-]{36}$")

        @Suppress("CyclomaticComplexMethod")
        fun from(uri: Uri?): NoticeTarget? {
            uri ?: return null
            if (uri.scheme == "https") {
                // A port of -1 means none was given, so only an absent port or 443 passes.
                if (uri.host != "social-app.example" || uri.userInfo != null || uri.port !in listOf(-1, 443))
                    return null
                val segments = uri.pathSegments.takeIf {
                    // Any percent-encoding in the path is refused, and the path must have exactly
                    // two segments, as in /u/name.
                    !(uri.encodedPath?.contains("%", ignoreCase = true) ?: false) && it.size == 2
                } ?: return null
                return when (segments[0]) {
                    "u" -> segments[1].takeIf { "^[a-z][a-z0-9_]{2,29}$".toRegex().matches(it) }
                        ?.let { PublicProfile(it) }
                    "p" -> segments[1].takeIf {
                        "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$".toRegex()
                            .matches(it)
                    }?.let { PublicPost(it) }
                    else -> null
                }
            }
            if (uri.scheme != "elnelor-notice") return null
            if (uri.host == "mail") {
                val uid = uri.pathSegments.firstOrNull()?.toLongOrNull() ?: return null
                val validity = uri.getQueryParameter("v")?.toLongOrNull() ?: return null
                val registration = uri.getQueryParameter("r") ?: return null
                // Both numbers must be positive, so v=0 yields null.
                return if (uid > 0 && validity > 0 && ID.matches(registration)) {
                    Mail(uid, validity, registration)
                } else {
                    null
                }
            }
            // Chat, activity and call all need a first path segment that matches ID.
            val id = uri.pathSegments.firstOrNull()?.takeIf { ID.matches(it) } ?: return null
            return when (uri.host) {
                "chat" -> Chat(id)
                "activity" -> Activity(id)
                "call" -> Call(id, uri.getQueryParameter("answer") == "1")
                else -> null
            }
        }
    }
}
