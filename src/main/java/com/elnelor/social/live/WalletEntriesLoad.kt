/*
 * A function object; each call to it calls load on the held view model.
 */
package com.elnelor.social.live

internal class WalletEntriesLoad(private val receiver: WalletViewModel) : () -> Unit {
    override fun invoke() { receiver.load() }
}
