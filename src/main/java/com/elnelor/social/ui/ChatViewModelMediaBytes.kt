package com.elnelor.social.ui

import java.io.File

/** Seçilen medya dosyasının baytlarını okur. */
internal fun readMediaBytes(file: File): ByteArray = file.readBytes()
