package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** Body of one call signal, in the shape of [CallSignal] without its seq. */
@Serializable
internal data class SendSignalBody(
    val kind: String,
    val payload: String,
)
