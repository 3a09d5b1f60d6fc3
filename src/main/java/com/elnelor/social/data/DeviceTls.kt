/*
 * Configures an OkHttp builder for mutual TLS: the certificate read from the PEM stream becomes
 * the only trusted CA, and the PKCS#12 stream supplies the client key and certificate, unlocked
 * with one fixed password.
 */
package com.elnelor.social.data

import java.io.InputStream
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/** Password of the client certificate's PKCS#12 bundle. */
private val P12_PASSWORD = "<p12-password>".toCharArray()

/**
 * Trust the given CA and present the client certificate from the `.p12` bundle.
 * Hostname verification stays on.
 */
fun applyDeviceTls(builder: OkHttpClient.Builder, caPem: InputStream, clientP12: InputStream) {
    val cf = CertificateFactory.getInstance("X.509")
    val ca = cf.generateCertificate(caPem)

    val trustStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
        // Loading with null inputs creates an empty store, which must happen before entries can be
        // added.
        load(null, null)
        setCertificateEntry("gateway-ca", ca)
    }
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    tmf.init(trustStore)

    val keyStore = KeyStore.getInstance("PKCS12").apply { load(clientP12, P12_PASSWORD) }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    kmf.init(keyStore, P12_PASSWORD)

    val ssl = SSLContext.getInstance("TLS")
    ssl.init(kmf.keyManagers, tmf.trustManagers, null)
    // OkHttp takes the trust manager alongside the socket factory; the cast expects the default
    // factory's first manager to be X509.
    builder.sslSocketFactory(ssl.socketFactory, tmf.trustManagers.first() as X509TrustManager)
}
