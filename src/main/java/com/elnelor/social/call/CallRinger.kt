/*
 * Contract for an incoming-call alert that runs from start until stop is called.
 */
package com.elnelor.social.call

interface CallRinger {
    fun start()

    fun stop()
}
