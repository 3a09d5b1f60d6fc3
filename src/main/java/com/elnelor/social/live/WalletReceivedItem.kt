/*
 * Lazy-list item content: for an index, it takes that ReceivedGift from the list and draws
 * ReceivedRow. An out-of-range index throws.
 */
package com.elnelor.social.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.elnelor.social.data.ReceivedGift

class WalletReceivedItem(private val items: List<ReceivedGift>) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        ReceivedRow(item)
    }
}
