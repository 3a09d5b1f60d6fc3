package com.elnelor.social.data

import kotlinx.serialization.Serializable

/**
 * Internal, so only the data layer can build or serialize the email body.
 */
@Serializable
internal data class ForgotBody(val email: String)
