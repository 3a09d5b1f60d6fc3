/*
 * Decodes one page of SearchHit results; absent has_more makes hasMore false.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SearchPage(
    val items: List<SearchHit>,
    @SerialName("has_more") val hasMore: Boolean = false,
)
