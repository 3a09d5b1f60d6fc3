package com.elnelor.social.data

// Size of each write when streaming upload bodies.
internal const val UPLOAD_CHUNK = 65536
