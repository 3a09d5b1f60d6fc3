/*
 * Decodes one page of follow requests; a missing next_cursor becomes null and a missing total
 * becomes 0.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FollowRequestPage(
    val items: List<FollowRequestItem>,
    @SerialName("next_cursor") val nextCursor: String? = null,
    val total: Long = 0,
)
