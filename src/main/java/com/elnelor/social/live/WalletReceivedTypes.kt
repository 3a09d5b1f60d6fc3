/*
 * Maps a list index to the content-type function's result for that ReceivedGift, which may be
 * null.
 */
package com.elnelor.social.live

import com.elnelor.social.data.ReceivedGift

class WalletReceivedTypes(
    private val contentType: (ReceivedGift) -> Any?,
    private val items: List<ReceivedGift>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
