/*
 * Holds an AppViewModel and calls its restore method when this object is invoked.
 */
package com.elnelor.social.ui

internal class ElnelorAppRestoreRef(
    private val receiver: AppViewModel,
) {
    operator fun invoke() = receiver.restore()
}
