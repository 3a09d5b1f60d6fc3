/*
 * Describes one adjustment control, whose label is resolved from its resource again on every read.
 */
package com.elnelor.social.studio

import com.elnelor.social.i18n.L10n

data class StudioControl(val id: String, private val labelResource: Int, val min: Double, val max: Double) { val label: String get() = L10n.text(labelResource) }
