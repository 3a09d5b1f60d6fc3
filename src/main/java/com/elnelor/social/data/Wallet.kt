package com.elnelor.social.data

import kotlinx.serialization.Serializable

/** The coin balance of the signed-in account. */
@Serializable
data class Wallet(val balance: Long)
