/*
 * A content-type function that returns null for every WalletEntry it is given.
 */
package com.elnelor.social.live

import com.elnelor.social.data.WalletEntry

object WalletEntryDefaultType : (WalletEntry) -> Nothing? {
    override fun invoke(it: WalletEntry) = null
}
