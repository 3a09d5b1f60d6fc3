/*
 * Holds an error code string, used as the message, plus an HTTP status.
 */
package com.elnelor.social.data

class ApiException(val code: String, val status: Int) : Exception(code)
