package com.elnelor.social.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// --- Hediye ---------------------------------------------------------------

/** Sunucuda tanımlı bir hediyenin mağaza katalog satırı. */
@Serializable
data class GiftCatalogItem(
    val code: String,
    val name: String,
    val price: Long,
    @SerialName("price_version") val priceVersion: Int,
)
