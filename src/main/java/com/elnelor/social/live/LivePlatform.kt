/*
 * Reports camera and microphone availability and creates broadcast or viewer engines.
 */
package com.elnelor.social.live

interface LivePlatform {
    fun hasCamera(): Boolean
    fun hasMicrophone(): Boolean
    fun newBroadcast(): LiveEngine
    fun newViewer(): LiveEngine
}
