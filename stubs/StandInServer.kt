// Stand-in for the app's own server, for tests and the start runner: the REST API under api/v1/ and
// the `live` websocket, answered from the in-memory StandInState over HTTPS with client certificates
// on 127.0.0.1 (OkHttp's mockwebserver3). Each area's endpoints live in their own *Routes.kt file.
package com.elnelor.social.stubs

import java.io.Closeable
import java.io.InputStream
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest

class StandInServer(val state: StandInState = StandInState()) : Closeable {
    private val server = MockWebServer()
    private val routes = Routes().apply {
        accountRoutes()
        mediaRoutes()
        liveRoutes()
        broadcastRoutes()
        streamRoutes()
        messagingRoutes()
        notificationRoutes()
        callRoutes()
        settingsRoutes()
        profileRoutes()
        mailRoutes()
        feedRoutes()
        orbitRoutes()
        storyRoutes()
    }

    /** `https://127.0.0.1:<port>/`; the app appends `api/v1/<path>`. */
    lateinit var baseUrl: String
        private set

    /** Starts on [port], or on a free one; a server that stopped can come back on its port. */
    fun start(port: Int = 0): String {
        server.useHttps(tls().socketFactory)
        server.requireClientAuth()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        baseUrl = "https://127.0.0.1:${server.port}/"
        return baseUrl
    }

    val port: Int get() = server.port

    /** Sends a text frame to every open `live` socket of the user; returns how many got it. */
    fun push(userId: String, frame: String): Int = state.push(userId, frame)

    override fun close() {
        state.dropLive()
        server.close()
    }

    private fun handle(request: RecordedRequest): MockResponse = synchronized(state) {
        val segments = request.url.encodedPathSegments
        val found = if (segments.take(2) == listOf("api", "v1")) {
            routes.find(request.method.orEmpty(), segments.drop(2).map { URLDecoder.decode(it, "UTF-8") })
        } else null
        if (found == null) return errorReply(404, "not_found")
        try {
            Call(request, state, found.second).(found.first)()
        } catch (failure: Failure) {
            errorReply(failure.status, failure.code)
        } catch (e: Exception) {
            e.printStackTrace()
            errorReply(500, "internal")
        }
    }

    /** Server key from the build's tls/server.p12; trusts only the test CA that signed the app's client.p12. */
    private fun tls(): SSLContext {
        val password = "<p12-password>".toCharArray()
        fun resource(name: String): InputStream = checkNotNull(StandInServer::class.java.getResourceAsStream("/tls/$name")) {
            "tls/$name is missing from the test classpath (made by scripts/gen-test-certs.sh during the build)"
        }
        val keys = KeyStore.getInstance("PKCS12").apply { resource("server.p12").use { load(it, password) } }
        val ca = resource("ca.pem").use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null); setCertificateEntry("ca", ca) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
    }
}
