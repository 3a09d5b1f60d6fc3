/*
 * Reads a whole file into memory; any read failure yields null.
 */
package com.elnelor.social.ui

import java.io.File

internal fun readLocalPhotoBytes(file: File): ByteArray? = runCatching { file.readBytes() }.getOrNull()
