// Stand-in server's `live` websocket (see StandInServer.kt): an authorized upgrade of GET api/v1/live;
// the socket is kept in StandInState.live, gets {"type":"ready"} on open and later frames through push.
// Also the live area's streams list, a user's stream, the chat (sync, send, remove, moderation), gifts and the
// wallet (balance, transactions, received gifts), from StandInState.
package com.elnelor.social.stubs

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import mockwebserver3.MockResponse
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

private class LiveListener(val state: StandInState, val userId: String, val token: String) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        synchronized(state) { state.live += LiveSocket(userId, token, webSocket) }
        webSocket.send("""{"type":"ready"}""")
    }

    override fun onMessage(webSocket: WebSocket, text: String) = synchronized(state) { state.liveFrame(userId, text) }

    // Answer the client's close frame, else the socket (and the server's close) waits for it.
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(code, reason)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)

    private fun forget(webSocket: WebSocket) {
        synchronized(state) { state.live.removeAll { it.socket === webSocket } }
    }
}

fun Routes.liveRoutes() {
    on("GET", "live") {
        val user = me()
        MockResponse.Builder().webSocketUpgrade(LiveListener(state, user.id, token!!)).build()
    }
}

/** The StreamInfo object of [stream] as [viewer] sees it. */
internal fun StandInState.streamJson(viewer: User, stream: StoredStream): JsonObject = buildJsonObject {
    put("id", stream.id)
    put("title", stream.title)
    put("state", stream.state)
    put("broadcaster", users.getValue(stream.broadcasterId).authorJson())
    put("is_mine", stream.broadcasterId == viewer.id)
    put("viewer_count", roomGrants.values.filter { it.streamId == stream.id && !it.publisher && it.socket != null }.map { it.userId }.distinct().size)
    put("live_at", stream.liveAt)
    put("server_now", Instant.now().toString())
}

/** The stream in the path, 404 when there is none. */
internal fun Call.stream(): StoredStream = state.streams[path("id")] ?: fail(404, "not_found")

/** The stream in the path for [user]'s chat: refused once the broadcaster removed them. */
private fun Call.chatStream(user: User): StoredStream = stream().also { if (user.id in it.kicked) fail(409, "stream_kicked") }

fun Routes.streamRoutes() {
    // The chat after after_seq (all when absent), the removed ids, whether the viewer is muted, and the gifts after after_gift_seq.
    on("GET", "streams/{id}/messages") {
        val viewer = me()
        val stream = chatStream(viewer)
        val after = query("after_seq")?.toLongOrNull() ?: -1
        json(buildJsonObject {
            put("stream", state.streamJson(viewer, stream))
            putJsonArray("items") {
                stream.messages.filter { it.seq > after }.forEach { m ->
                    add(buildJsonObject { put("id", m.id); put("seq", m.seq); put("author", state.users.getValue(m.authorId).authorJson()); put("body", m.body) })
                }
            }
            putJsonArray("removed") { stream.removed.forEach { add(JsonPrimitive(it)) } }
            put("muted", viewer.id in stream.muted)
            val gifts = state.giftTxs.filter { it.streamId == stream.id }
            val afterGift = query("after_gift_seq")?.toLongOrNull() ?: 0
            putJsonArray("gifts") {
                gifts.filter { it.seq > afterGift }.forEach { g ->
                    add(buildJsonObject {
                        put("id", g.id); put("seq", g.seq); put("gift_code", g.giftCode); put("gift_name", g.giftName); put("quantity", g.quantity)
                        put("sender", state.users.getValue(g.senderId).authorJson()); put("from_me", g.senderId == viewer.id)
                    })
                }
            }
            put("gift_seq", gifts.lastOrNull()?.seq ?: 0)
        })
    }
    // A chat message; the same client_message_id again is the same message. Muted users are refused.
    on("POST", "streams/{id}/messages") {
        val user = me()
        val stream = chatStream(user)
        if (user.id in stream.muted) fail(403, "stream_muted")
        val body = body()
        val text = body.text("body")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "invalid_body")
        val clientId = body.text("client_message_id") ?: fail(400, "invalid_body")
        if (stream.state != "live") fail(409, "stream_ended")
        if (stream.messages.none { it.authorId == user.id && it.clientId == clientId }) {
            stream.messages += StreamMsg(state.newId(), (stream.messages.lastOrNull()?.seq ?: 0) + 1, user.id, text, clientId)
        }
        json(buildJsonObject {})
    }
    on("GET", "gifts/catalog") {
        me()
        json(buildJsonObject {
            putJsonArray("items") {
                state.giftCatalog.forEach { g -> add(buildJsonObject { put("code", g.code); put("name", g.name); put("price", g.price); put("price_version", g.priceVersion) }) }
            }
            put("max_quantity", 10)
        })
    }
    // A gift: coins move from the sender to the broadcaster; the same idempotency key answers the first receipt again.
    on("POST", "streams/{id}/gifts") {
        val sender = me()
        val stream = stream()
        val body = body()
        val key = body.text("idempotency_key") ?: fail(400, "invalid_body")
        state.giftReceipts["${sender.id}/$key"]?.let { return@on json(it) }
        if (stream.state != "live") fail(409, "stream_ended")
        val gift = state.giftCatalog.firstOrNull { it.code == body.text("gift_code") } ?: fail(400, "invalid_gift")
        if ((body["price_version"] as? JsonPrimitive)?.content?.toIntOrNull() != gift.priceVersion) fail(409, "gift_price_changed")
        val quantity = (body["quantity"] as? JsonPrimitive)?.content?.toIntOrNull()?.takeIf { it in 1..10 } ?: fail(400, "invalid_quantity")
        val total = gift.price * quantity
        val balance = state.balances[sender.id] ?: 0
        if (balance < total) fail(402, "insufficient_coins")
        state.balances[sender.id] = balance - total
        state.walletTxs += WalletTx(state.newId(), sender.id, "gift", -total, balance - total, gift.code, quantity)
        val receiverAfter = (state.balances[stream.broadcasterId] ?: 0) + total
        state.balances[stream.broadcasterId] = receiverAfter
        val seq = (state.giftTxs.filter { it.streamId == stream.id }.lastOrNull()?.seq ?: 0) + 1
        val tx = GiftTx(state.newId(), stream.id, seq, stream.broadcasterId, sender.id, gift.code, gift.name, quantity, total)
        state.giftTxs += tx
        val receipt = buildJsonObject { put("gift_id", tx.id); put("seq", seq); put("total", total); put("balance_after", balance - total) }
        state.giftReceipts["${sender.id}/$key"] = receipt
        json(receipt)
    }
    // Removing a message: its author or the broadcaster.
    on("DELETE", "streams/{id}/messages/{message}") {
        val user = me()
        val stream = stream()
        val message = stream.messages.firstOrNull { it.id == path("message") } ?: fail(404, "not_found")
        if (message.authorId != user.id && stream.broadcasterId != user.id) fail(403, "forbidden")
        stream.messages -= message
        stream.removed += message.id
        json(buildJsonObject {})
    }
    // The broadcaster mutes a user in the chat or removes them from the stream.
    on("POST", "streams/{id}/moderation") {
        val user = me()
        val stream = stream()
        if (stream.broadcasterId != user.id) fail(403, "forbidden")
        val body = body()
        val target = body.text("username")?.let { state.userByName(it) } ?: fail(404, "not_found")
        when (body.text("action")) {
            "mute" -> stream.muted += target.id
            "kick" -> stream.kicked += target.id
            else -> fail(400, "invalid_action")
        }
        json(buildJsonObject {})
    }
    // Streams on air, newest first.
    on("GET", "streams") {
        val viewer = me()
        json(page(state.streams.values.filter { it.state == "live" }.reversed(), 20, { it.id }) { state.streamJson(viewer, it) })
    }
    on("GET", "wallet") {
        val user = me()
        json(buildJsonObject { put("balance", state.balances[user.id] ?: 0) })
    }
    // The user's transactions, newest first.
    on("GET", "wallet/transactions") {
        val user = me()
        json(page(state.walletTxs.filter { it.userId == user.id }.reversed(), 20, { it.id }) { tx ->
            buildJsonObject {
                put("id", tx.id); put("kind", tx.kind); put("delta", tx.delta); put("balance_after", tx.balanceAfter)
                put("gift_code", tx.giftCode); put("quantity", tx.quantity); put("created_at", tx.createdAt)
            }
        })
    }
    // Gifts the user received, newest first, with their totals.
    on("GET", "wallet/received-gifts") {
        val user = me()
        val mine = state.giftTxs.filter { it.receiverId == user.id }
        val summary: JsonObjectBuilder.() -> Unit = {
            putJsonObject("summary") {
                put("is_trial", true)
                put("total_quantity", mine.sumOf { it.quantity.toLong() })
                put("total_coins", mine.sumOf { it.coins })
            }
        }
        json(page(mine.reversed(), 20, { it.id }, summary) { g ->
            buildJsonObject {
                put("id", g.id); put("gift_code", g.giftCode); put("gift_name", g.giftName); put("quantity", g.quantity)
                put("coins", g.coins); put("sender_name", state.users[g.senderId]?.displayName)
            }
        })
    }
}
