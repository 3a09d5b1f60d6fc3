/*
 * Serializable stroke: a point list plus a defaulted colour, width and erase flag.
 */
package com.elnelor.social.studio

import kotlinx.serialization.Serializable

@Serializable
data class StudioStroke(
    val points: List<StudioPoint>,
    val color: String = "#1768AC",
    val width: Double = 0.01,
    val erase: Boolean = false,
)
