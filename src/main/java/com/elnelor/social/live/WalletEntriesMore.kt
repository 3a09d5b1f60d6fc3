/*
 * A function object; each call to it calls moreEntries on the held view model.
 */
package com.elnelor.social.live

internal class WalletEntriesMore(private val receiver: WalletViewModel) : () -> Unit {
    override fun invoke() { receiver.moreEntries() }
}
