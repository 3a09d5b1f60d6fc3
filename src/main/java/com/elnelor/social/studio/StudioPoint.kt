/*
 * Serializable pair of double coordinates, the element type of a stroke's points.
 */
package com.elnelor.social.studio

import kotlinx.serialization.Serializable

@Serializable
data class StudioPoint(val x: Double, val y: Double)
