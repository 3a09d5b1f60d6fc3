package com.elnelor.social.data

import android.content.Context
import android.os.Build

/**
 * Builds the API client. Its TLS setup uses the CA certificate and the client
 * identity bundled in the app assets (see [applyDeviceTls]).
 */
fun newApiClient(context: Context, token: () -> String?): ApiClient {
    // Taken from the application context so the lambda below does not hold the caller's context,
    // which may be an activity.
    val assets = context.applicationContext.assets
    // The certificate and identity streams are opened inside configureHttp and closed by use after
    // applyDeviceTls returns.
    return ApiClient(
        // The system property elnelor.api.url (ending in a slash) points runs at another server.
        baseUrl = System.getProperty("elnelor.api.url", "https://203.0.113.10:8443/"),
        userAgent = "Elnelor-Android/0.23.0 (" + Build.MANUFACTURER + " " + Build.MODEL + ")",
        tokenProvider = token,
        configureHttp = {
            assets.open("ca.pem").use { ca ->
                assets.open("client.p12").use { identity ->
                    applyDeviceTls(this, ca, identity)
                }
            }
        },
    )
}
