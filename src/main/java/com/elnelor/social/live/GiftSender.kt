/*
 * Holds Compose-observable state for a gift sheet and sends gifts through ApiClient, launching
 * each network call on the given scope. show opens the sheet and calls load, which fills catalog,
 * maxQuantity and balance and rechecks the current selection. send reads streamId and selected,
 * then reuses or creates an Attempt so that a retried identical request carries the same
 * idempotency key. Its outcome updates balance, state and errorCode and fires the callbacks. clear
 * drops the selection, balance and pending key but keeps the catalog.
 */
package com.elnelor.social.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.GiftCatalogItem
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Gift sheet state and gift sending for one stream. */
class GiftSender(
    private val api: ApiClient,
    /** Current stream; null = no send possible. */
    private val streamId: () -> String?,
    private val onUnauthorized: () -> Unit,
    private val onSent: () -> Unit,
    /** Stream ended, kicked or not found during a send. */
    private val onClosed: (ApiException) -> Unit,
    private val scope: CoroutineScope,
) {
    var open by mutableStateOf(false); private set
    var catalog by mutableStateOf<List<GiftCatalogItem>>(emptyList()); private set
    var loading by mutableStateOf(false); private set
    var loadFailed by mutableStateOf(false); private set
    var balance by mutableStateOf<Long?>(null); private set
    var selected by mutableStateOf<GiftCatalogItem?>(null); private set
    var quantity by mutableStateOf(1); private set
    var maxQuantity by mutableStateOf(1); private set
    var state by mutableStateOf(GiftSendState.IDLE); private set
    var errorCode by mutableStateOf<String?>(null); private set

    /** One attempt = one idempotency key; retries of the same selection
     *  reuse it. */
    private var attempt: Attempt? = null

    fun show() { open = true; load() }
    fun hide() { open = false }

    fun load() {
        // These flags are set before launching so the UI reacts at once, and the finally block
        // clears loading on every outcome.
        loading = true; loadFailed = false
        scope.launch {
            try {
                api.giftCatalog().let { catalog = it.items; maxQuantity = it.maxQuantity }
                // The wallet is only queried after the catalog call succeeds, so a catalog failure
                // leaves the old balance in place.
                balance = api.wallet().balance
                // keep the selection if the tier is still offered at the
                // same price version, else drop it
                selected = selected?.let { old ->
                    catalog.find { it.code == old.code && it.priceVersion == old.priceVersion }
                }
            } catch (e: ApiException) {
                // A 401 goes to onUnauthorized and leaves loadFailed false.
                if (e.status == 401) onUnauthorized() else loadFailed = true
            } finally {
                loading = false
            }
        }
    }

    fun choose(item: GiftCatalogItem) {
        // Resetting to IDLE hides the previous SENT or FAILED status; attempt is kept, and send
        // compares it with the new choice.
        selected = item; state = GiftSendState.IDLE; errorCode = null
    }

    fun chooseQuantity(value: Int) {
        quantity = value; state = GiftSendState.IDLE; errorCode = null
    }

    fun clear() {
        open = false; balance = null; selected = null; quantity = 1
        attempt = null; state = GiftSendState.IDLE; errorCode = null
    }

    /**
     * For example, price 50 and quantity 3 give 150; the value is null when nothing is selected.
     */
    val total: Long? get() = selected?.let { it.price * quantity }
    /**
     * This is false while the balance is unknown, before a load or after clear.
     */
    val enoughCoins: Boolean get() = balance != null && total != null && balance!! >= total!!
    val canSend: Boolean get() = state != GiftSendState.SENDING && enoughCoins

    /** Confirm when the total is at least 100 coins or quantity > 1. */
    val wantsConfirmation: Boolean get() = quantity > 1 || (total ?: 0) >= GIFT_CONFIRM_COINS

    fun send() {
        val sid = streamId() ?: return
        val item = selected ?: return
        // This blocks a second send while one is SENDING and any send the known balance cannot
        // cover.
        if (!canSend) return
        // For example, after a 503 on code, quantity 2 and version 3, sending the same triple
        // reuses the key, while quantity 3 creates a new UUID and replaces attempt.
        val pending = attempt
            ?.takeIf { it.code == item.code && it.quantity == quantity && it.version == item.priceVersion }
            ?: Attempt(item.code, quantity, item.priceVersion, UUID.randomUUID().toString()).also { attempt = it }
        state = GiftSendState.SENDING; errorCode = null
        scope.launch {
            try {
                val receipt = api.sendGift(
                    streamId = sid, giftCode = pending.code, quantity = pending.quantity,
                    expectedPriceVersion = pending.version, idempotencyKey = pending.key,
                )
                attempt = null      // accepted — a new gift = a new key
                balance = receipt.balanceAfter
                state = GiftSendState.SENT
                selected = null; quantity = 1
                onSent()
            } catch (e: ApiException) {
                state = GiftSendState.FAILED; errorCode = e.code
                // status 0 or 5xx keeps the key so a retry reuses it;
                // any other status gets a fresh key next time
                if (e.status != 0 && e.status < 500) attempt = null
                // Other error codes only leave state FAILED and errorCode set for the UI.
                when {
                    e.status == 401 -> onUnauthorized()
                    e.code == "insufficient_coins" -> refreshBalance()
                    // A changed price drops the selection and reloads the catalog so a current
                    // price version can be chosen.
                    e.code == "gift_price_changed" -> { selected = null; load() }
                    e.code == "stream_ended" || e.code == "stream_kicked" || e.status == 404 -> {
                        open = false; onClosed(e)
                    }
                }
            }
        }
    }

    private fun refreshBalance() {
        // runCatching swallows any failure here, leaving the previous balance.
        scope.launch { runCatching { balance = api.wallet().balance } }
    }

    private data class Attempt(
        val code: String,
        val quantity: Int,
        val version: Int,
        val key: String,
    )
}
