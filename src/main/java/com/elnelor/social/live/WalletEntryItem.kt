/*
 * Lazy-list item content: for an index, it takes that WalletEntry from the list and draws
 * EntryRow. An out-of-range index throws.
 */
package com.elnelor.social.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.elnelor.social.data.WalletEntry

class WalletEntryItem(private val items: List<WalletEntry>) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        EntryRow(item)
    }
}
