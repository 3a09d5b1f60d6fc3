/*
 * Serializable body holding one Long named seq and nothing else.
 */
package com.elnelor.social.data

import kotlinx.serialization.Serializable

@Serializable
internal data class MarkReadBody(val seq: Long)
