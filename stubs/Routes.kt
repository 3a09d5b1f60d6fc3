// Routing of the stand-in server (see StandInServer.kt): the route table (method + path pattern with
// {name} segments -> handler), what a handler gets (Call) and the reply helpers. Errors are non-2xx
// with {"error":{"code":"..."}}, as the app's ApiClient reads them.
package com.elnelor.social.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okio.Buffer

typealias Handler = Call.() -> MockResponse

class Routes {
    private class Route(val method: String, val pattern: List<String>, val handler: Handler) {
        val literals = pattern.count { !it.startsWith("{") }
    }

    private val table = mutableListOf<Route>()

    /** [path] is relative to api/v1/, e.g. "media/uploads/{crid}"; read the parts with Call.path("crid"). */
    fun on(method: String, path: String, handler: Handler) {
        table += Route(method, path.split('/'), handler)
    }

    /** The matching route with the most literal segments, so "media/uploads/{crid}" wins over "media/{id}/{size}". */
    fun find(method: String, segments: List<String>): Pair<Handler, Map<String, String>>? = table
        .filter { it.method == method && it.pattern.size == segments.size }
        .filter { route -> route.pattern.zip(segments).all { (p, s) -> p.startsWith("{") || p == s } }
        .maxByOrNull { it.literals }
        ?.let { route -> route.handler to route.pattern.zip(segments).filter { it.first.startsWith("{") }.associate { (p, s) -> p.trim('{', '}') to s } }
}

class Failure(val status: Int, val code: String) : RuntimeException(code)

/** Ends the handler with the error reply `{"error":{"code":code}}`. */
fun fail(status: Int, code: String): Nothing = throw Failure(status, code)

class Call(val request: RecordedRequest, val state: StandInState, private val params: Map<String, String>) {
    fun path(name: String): String = params.getValue(name)
    fun query(name: String): String? = request.url.queryParameter(name)

    val token: String? = request.headers["Authorization"]?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")

    /** The signed-in user, or 401 unauthenticated. */
    fun me(): User = token?.let { state.tokens[it] }?.let { state.users[it] } ?: fail(401, "unauthenticated")

    fun raw(): ByteArray = request.body?.toByteArray() ?: ByteArray(0)

    fun body(): JsonObject = runCatching { Json.parseToJsonElement(request.body?.utf8().orEmpty()) as JsonObject }
        .getOrElse { fail(400, "invalid_body") }
}

/** A string field of a request body, or null when absent or not a string. */
fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * One page of [items], [size] a page, as {"items":[...],"next_cursor":...} and what [extra] puts. The cursor is the offset
 * of the next page (empty: the start), or with [key] the key of the item the last page ended with; another is 400 invalid_cursor.
 */
fun <T> Call.page(items: List<T>, size: Int, key: ((T) -> String)? = null, extra: JsonObjectBuilder.() -> Unit = {}, json: (T) -> JsonElement): JsonObject {
    val cursor = query("cursor")
    val from = when {
        cursor == null -> 0
        key == null -> cursor.ifEmpty { "0" }.toIntOrNull()?.takeIf { it >= 0 }
        else -> items.indexOfFirst { key(it) == cursor }.takeIf { it >= 0 }?.plus(1)
    } ?: fail(400, "invalid_cursor")
    val slice = items.drop(from).take(size)
    return buildJsonObject {
        put("items", JsonArray(slice.map(json)))
        put("next_cursor", if (from + size < items.size) key?.invoke(slice.last()) ?: (from + size).toString() else null)
        extra()
    }
}

fun json(body: JsonElement, status: Int = 200): MockResponse = MockResponse.Builder().code(status)
    .addHeader("Content-Type", "application/json; charset=utf-8").body(body.toString()).build()

fun noContent(): MockResponse = MockResponse.Builder().code(204).build()

fun binary(data: ByteArray, type: String): MockResponse = MockResponse.Builder()
    .addHeader("Content-Type", type).body(Buffer().write(data)).build()

fun errorReply(status: Int, code: String): MockResponse = json(buildJsonObject { putJsonObject("error") { put("code", code) } }, status)
