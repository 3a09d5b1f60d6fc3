/*
 * Maps a list index to the key function's result for that ReceivedGift.
 */
package com.elnelor.social.live

import com.elnelor.social.data.ReceivedGift

class WalletReceivedKeys(
    private val key: (ReceivedGift) -> Any,
    private val items: List<ReceivedGift>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
