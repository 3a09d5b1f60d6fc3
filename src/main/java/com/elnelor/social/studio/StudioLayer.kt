package com.elnelor.social.studio

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * One layer over the photo: a drawing (strokes), a sticker or a text. x and y place the layer's
 * centre in the crop frame (0..1); size is a share of the frame width; rotation is in degrees.
 * Stroke points are in the layer's own space, centred on 0.5, so a drawing layer at its defaults
 * draws straight onto the frame.
 */
@Serializable
data class StudioLayer(
    val id: String = UUID.randomUUID().toString(),
    val kind: String,
    val x: Double = 0.5,
    val y: Double = 0.5,
    val size: Double = 0.1,
    val scale: Double = 1.0,
    val rotation: Double = 0.0,
    val sticker: String = "",
    val text: String = "",
    val color: String = "#FFFFFF",
    val strokes: List<StudioStroke> = emptyList(),
)
