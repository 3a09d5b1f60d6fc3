/*
 * Holds the wallet screen's state as Compose snapshot values that only this class writes, filled
 * from the API client. load fetches the balance, then the first transaction page, then the first
 * received-gift page, one after another in one coroutine, and saves each page's next cursor.
 * moreEntries and moreReceived then append the following page by that cursor. An ApiException with
 * status 401 calls onUnauthorized instead of setting errorCode.
 */
package com.elnelor.social.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.GiftSummary
import com.elnelor.social.data.ReceivedGift
import com.elnelor.social.data.WalletEntry
import kotlinx.coroutines.launch

/** Wallet balance, transactions and received gifts, each list paged by cursor. */
class WalletViewModel(
    private val api: ApiClient,
    private val onUnauthorized: () -> Unit,
) : ViewModel() {
    var balance by mutableStateOf<Long?>(null); private set
    var entries by mutableStateOf<List<WalletEntry>>(emptyList()); private set
    var summary by mutableStateOf<GiftSummary?>(null); private set
    var received by mutableStateOf<List<ReceivedGift>>(emptyList()); private set
    var loading by mutableStateOf(true); private set
    var errorCode by mutableStateOf<String?>(null); private set

    /**
     * Null means no next page or nothing loaded yet, and moreEntries then returns without a
     * request.
     */
    private var entriesCursor: String? = null
    private var receivedCursor: String? = null
    var hasMoreEntries by mutableStateOf(false); private set
    var hasMoreReceived by mutableStateOf(false); private set

    init { load() }

    fun load() {
        loading = true; errorCode = null
        viewModelScope.launch {
            try {
                // A failure here stops the later requests, so fields set earlier keep their new
                // values and later ones keep their old.
                balance = api.wallet().balance
                val p = api.walletTransactions(null)
                // Passing null above restarts paging, so entries are replaced rather than
                // appended.
                entries = p.items; entriesCursor = p.nextCursor; hasMoreEntries = entriesCursor != null
                val r = api.receivedGifts(null)
                summary = r.summary; received = r.items; receivedCursor = r.nextCursor; hasMoreReceived = receivedCursor != null
            } catch (e: ApiException) {
                // A 401 leaves errorCode untouched; other failures store the server code.
                if (e.status == 401) onUnauthorized() else errorCode = e.code
            } finally { loading = false }
        }
    }

    fun moreEntries() {
        val c = entriesCursor ?: return
        viewModelScope.launch {
            // distinctBy keeps the first item per id, so a row repeated on the next page keeps its
            // earlier copy and position.
            try { val p = api.walletTransactions(c); entries = (entries + p.items).distinctBy { it.id }; entriesCursor = p.nextCursor; hasMoreEntries = entriesCursor != null }
            catch (e: ApiException) { if (e.status == 401) onUnauthorized() else errorCode = e.code }
        }
    }

    fun moreReceived() {
        val c = receivedCursor ?: return
        viewModelScope.launch {
            try { val p = api.receivedGifts(c); received = (received + p.items).distinctBy { it.id }; receivedCursor = p.nextCursor; hasMoreReceived = receivedCursor != null }
            catch (e: ApiException) { if (e.status == 401) onUnauthorized() else errorCode = e.code }
        }
    }
}
