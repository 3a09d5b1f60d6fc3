/*
 * Delivery state of a pending row: still sending, or failed.
 */
package com.elnelor.social.ui

enum class PendingStatus { SENDING, FAILED }
