package com.elnelor.social.studio

import androidx.compose.runtime.Immutable

/**
 * Position and size of the crop box for layout.
 */
@Immutable
private data class StudioFrame(val x: Float, val y: Float, val w: Float, val h: Float)
