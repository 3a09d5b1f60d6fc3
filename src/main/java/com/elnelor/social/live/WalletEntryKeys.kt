/*
 * Maps a list index to the key function's result for that WalletEntry.
 */
package com.elnelor.social.live

import com.elnelor.social.data.WalletEntry

class WalletEntryKeys(
    private val key: (WalletEntry) -> Any,
    private val items: List<WalletEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
