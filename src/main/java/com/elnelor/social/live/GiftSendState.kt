/*
 * Lists the four states that sending a gift can report.
 */
package com.elnelor.social.live

enum class GiftSendState { IDLE, SENDING, SENT, FAILED }
