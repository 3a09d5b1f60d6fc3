/*
 * Optional StreamInfo wrapper; an absent stream field decodes to null through its default.
 */
package com.elnelor.social.data

import kotlinx.serialization.Serializable

@Serializable
data class MaybeStream(
    val stream: StreamInfo? = null,
)
