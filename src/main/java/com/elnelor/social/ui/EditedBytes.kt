package com.elnelor.social.ui

// Hands the already edited bytes through unchanged.
internal suspend fun editedBytes(edited: ByteArray) = edited
