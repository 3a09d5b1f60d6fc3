/*
 * Decodes the gift catalog; absent fields yield an empty item list and a max_quantity of 1.
 */
package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GiftCatalog(
    val items: List<GiftCatalogItem> = emptyList(),
    @SerialName("max_quantity") val maxQuantity: Int = 1,
)
