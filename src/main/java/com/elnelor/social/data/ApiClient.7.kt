package com.elnelor.social.data

import kotlinx.serialization.json.Json

// Suspending request methods for streams, gifts and wallet data; each builds a path,
// calls execute and decodes the reply with json.
class ApiClient {

    private val json: Json

    /**
     * Both stream actions post an empty JSON object rather than no body.
     */
    suspend fun endStream(id: String): StreamInfo =
        json.decodeFromString(
            StreamInfo.serializer(),
            execute("POST", "streams/${encode(id)}/end", "{}"),
        )

    suspend fun watchStream(id: String): StreamAccess =
        json.decodeFromString(
            StreamAccess.serializer(),
            execute("POST", "streams/${encode(id)}/watch", "{}"),
        )

    /** İzleyici akış durumunu yoklar. */
    suspend fun streamSync(
        id: String,
        afterSeq: Long?,
        afterGiftSeq: Long? = null,
    ): StreamSync {
        // Each cursor is added only when non-null, so a first poll with both null asks for the
        // stream's messages from the start, and gifts can be polled without a message cursor.
        val query = listOfNotNull(
            afterSeq?.let { "after_seq=$it" },
            afterGiftSeq?.let { "after_gift_seq=$it" },
        )
        // With no cursors the path has no "?" at all; with both it becomes
        // "?after_seq=5&after_gift_seq=9".
        val suffix = if (query.isEmpty()) "" else query.joinToString("&", prefix = "?")
        return json.decodeFromString(
            StreamSync.serializer(),
            execute("GET", "streams/${encode(id)}/messages$suffix", null),
        )
    }

    // -- Hediyeler --

    suspend fun giftCatalog(): GiftCatalog =
        json.decodeFromString(GiftCatalog.serializer(), execute("GET", "gifts/catalog", null))

    /**
     * priceVersion and key go in the body with the gift code and quantity, so one request carries
     * all four values.
     */
    suspend fun sendGift(
        stream: String,
        code: String,
        quantity: Int,
        priceVersion: Int,
        key: String,
    ): GiftReceipt =
        json.decodeFromString(
            GiftReceipt.serializer(),
            execute(
                "POST",
                "streams/${encode(stream)}/gifts",
                json.encodeToString(
                    SendGiftBody.serializer(),
                    SendGiftBody(code, quantity, priceVersion, key),
                ),
            ),
        )

    suspend fun giftSummary(stream: String): GiftSummary =
        json.decodeFromString(
            GiftSummary.serializer(),
            execute("GET", "streams/${encode(stream)}/gifts/summary", null),
        )

    suspend fun wallet(): Wallet =
        json.decodeFromString(Wallet.serializer(), execute("GET", "wallet", null))

    /**
     * Passing null for cursor fetches the first page; the same cursorQuery helper builds the query
     * for received gifts.
     */
    suspend fun walletTransactions(cursor: String?): WalletEntryPage =
        json.decodeFromString(
            WalletEntryPage.serializer(),
            execute("GET", "wallet/transactions${cursorQuery(cursor)}", null),
        )

    suspend fun receivedGifts(cursor: String?): ReceivedGiftPage =
        json.decodeFromString(
            ReceivedGiftPage.serializer(),
            execute("GET", "wallet/received-gifts${cursorQuery(cursor)}", null),
        )
}
