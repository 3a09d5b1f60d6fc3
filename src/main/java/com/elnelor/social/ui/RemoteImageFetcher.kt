/*
 * Downloads an image over HTTPS and decodes it into a bitmap, returning null when any check or
 * step fails.
 */
package com.elnelor.social.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.elnelor.social.data.readMailBytes
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

internal fun fetchRemoteImage(rawUrl: String): Bitmap? = runCatching {
    val url = rawUrl.toHttpUrl(); require(url.scheme == "https" && url.port == 443 && url.username.isEmpty() && url.password.isEmpty())
    // Redirects and proxies are off, so the request reaches only addresses that passed the DNS
    // check.
    val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).proxy(Proxy.NO_PROXY).callTimeout(15, TimeUnit.SECONDS).dns { host ->
        Dns.SYSTEM.lookup(host).onEach { address -> val bytes = address.address
            // Local, loopback, link-local, site-local and multicast addresses fail the lookup, as
            // does a first byte of 0xfc or 0xfd.
            require(!address.isAnyLocalAddress && !address.isLoopbackAddress && !address.isLinkLocalAddress && !address.isSiteLocalAddress && !address.isMulticastAddress && bytes[0].toInt() and 0xfe != 0xfc)
        }
    }.build()
    // Non-success responses and bodies over 2097152 bytes are rejected.
    val body = client.newCall(Request.Builder().url(url).get().build()).execute().use { response -> require(response.isSuccessful); response.body!!.byteStream().use { it.readMailBytes(2097152) } }; require(body.size <= 2097152)
    // Decoding bounds reads only the dimensions, and each side must be 1 to 4096; a header that
    // fails to decode leaves -1 and fails the check.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeByteArray(body, 0, body.size, bounds); require(bounds.outWidth in 1..4096 && bounds.outHeight in 1..4096)
    BitmapFactory.decodeByteArray(body, 0, body.size)
}.getOrNull()
