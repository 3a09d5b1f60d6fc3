/*
 * Holds an upload's name and raw byte content, without serialization support.
 */
package com.elnelor.social.data

data class MailUpload(val name: String, val bytes: ByteArray)
