/*
 * Live platform without media: asking for a broadcast or viewer engine throws
 * IllegalStateException, and the camera and microphone checks return false.
 */
package com.elnelor.social.live

object NoLivePlatform : LivePlatform {
    override fun newBroadcast(): LiveEngine =
        throw IllegalStateException("this build has no live media")

    override fun newViewer(): LiveEngine =
        throw IllegalStateException("this build has no live media")

    override fun hasCamera(): Boolean = false

    override fun hasMicrophone(): Boolean = false
}
