package com.elnelor.social.data

// Size of each write when streaming upload bodies.
private const val UPLOAD_CHUNK = 65536
