package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** Chat preference update. Both fields are optional; `null` values are left out unless the
 *  format encodes defaults. */
@Serializable
internal data class PreferencesBody(
    val pinned: Boolean? = null,
    val mute: String? = null,
)
