package com.elnelor.social.live

/**
 * Calls the same load as WalletEntriesLoad.
 */
internal class WalletReceivedLoad(private val receiver: WalletViewModel) : () -> Unit {
    override fun invoke() { receiver.load() }
}
