package com.elnelor.social.call

// Camera capture format: 1280×720 at 30 fps.
private const val CAPTURE_WIDTH = 1280
/**
 * Paired with CAPTURE_WIDTH, this gives a 16:9 frame.
 */
private const val CAPTURE_HEIGHT = 720
private const val CAPTURE_FPS = 30
