package com.elnelor.social.data

import java.io.IOException

/** Thrown from a request body that grows past its limit while it is being sent. */
class TooLargeWhileSending : IOException("body_too_large")
