/*
 * Lists the notification kinds; each constant reads and writes as the lowercase snake_case string
 * in its SerialName, not its Kotlin name.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class NotificationKind {
    @SerialName("mention") MENTION,
    @SerialName("follow") FOLLOW,
    @SerialName("like") LIKE,
    @SerialName("comment") COMMENT,
    @SerialName("follow_request") FOLLOW_REQUEST,
    @SerialName("follow_accept") FOLLOW_ACCEPT,
}
