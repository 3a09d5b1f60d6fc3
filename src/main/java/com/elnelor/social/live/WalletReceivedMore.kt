/*
 * A function object; each call to it calls moreReceived on the held view model.
 */
package com.elnelor.social.live

internal class WalletReceivedMore(private val receiver: WalletViewModel) : () -> Unit {
    override fun invoke() { receiver.moreReceived() }
}
