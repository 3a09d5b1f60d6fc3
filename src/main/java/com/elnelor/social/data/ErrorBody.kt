package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** Error envelope wrapping an [ErrorDetail]. */
@Serializable
data class ErrorBody(val error: ErrorDetail)
