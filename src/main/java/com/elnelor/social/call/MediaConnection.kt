package com.elnelor.social.call

/** Coarse media-path state. */
enum class MediaConnection { CONNECTED, DISCONNECTED, FAILED }
