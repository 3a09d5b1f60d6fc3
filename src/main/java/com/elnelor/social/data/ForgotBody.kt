package com.elnelor.social.data

import kotlinx.serialization.Serializable

/**
 * Private, so only code in this file can build or serialize the email body.
 */
@Serializable
private data class ForgotBody(val email: String)
