/*
 * Maps a list index to the content-type function's result for that WalletEntry, which may be null.
 */
package com.elnelor.social.live

import com.elnelor.social.data.WalletEntry

class WalletEntryTypes(
    private val contentType: (WalletEntry) -> Any?,
    private val items: List<WalletEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
