/*
 * Serializable crop rectangle that defaults to x and y zero, width and height one.
 */
package com.elnelor.social.studio

import kotlinx.serialization.Serializable

@Serializable data class StudioCrop(val x: Double = 0.0, val y: Double = 0.0, val w: Double = 1.0, val h: Double = 1.0)
