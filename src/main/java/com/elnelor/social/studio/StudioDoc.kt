package com.elnelor.social.studio

import kotlinx.serialization.Serializable

/**
 * The editable state of the whole pipeline. Pure serializable data.
 */
@Serializable
data class StudioDoc(
    val version: Int = 1,
    val quarter: Int = 0,
    val angle: Double = 0.0,
    val flipX: Boolean = false,
    val flipY: Boolean = false,
    val ratio: String = "free",
    val crop: StudioCrop = StudioCrop(),
    val adjust: Map<String, Double> = StudioCatalog.controls.associate { it.id to 0.0 },
    val filter: String = "original",
    val intensity: Double = 100.0,
    val layers: List<StudioLayer> = emptyList(),
)
