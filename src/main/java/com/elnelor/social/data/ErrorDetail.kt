package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** The machine-readable error code of a failed request. */
@Serializable
data class ErrorDetail(val code: String)
