/*
 * Filter id and values, with a label looked up through L10n on every read.
 */
package com.elnelor.social.studio

import androidx.annotation.StringRes
import com.elnelor.social.i18n.L10n

data class StudioFilter(val id: String, @param:StringRes private val labelResource: Int, val values: Map<String, Double>) {
    val label: String get() = L10n.text(labelResource)
}
