package com.elnelor.social.call

// Vibration waveform: no initial delay, then 800 ms on / 800 ms off,
// repeated from index 1 until cancelled.
internal val VIBRATION = longArrayOf(0, 800, 800)
