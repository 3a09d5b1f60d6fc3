/*
 * Sticker with an id whose label is looked up through L10n on every read.
 */
package com.elnelor.social.studio

import com.elnelor.social.i18n.L10n

data class StudioSticker(val id: String, private val labelResource: Int) {
    val label: String get() = L10n.text(labelResource)
}
