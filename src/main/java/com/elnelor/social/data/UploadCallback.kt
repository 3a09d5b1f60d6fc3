/*
 * Resumes a suspended upload from an OkHttp callback. Each path through both methods resumes the
 * continuation once, and status 0 marks failures with no HTTP response.
 */
package com.elnelor.social.data

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Completes the upload continuation with the response body, or with an
 * [ApiException] carrying the error code.
 */
internal class UploadCallback(
    private val continuation: CancellableContinuation<String>,
    private val client: ApiClient,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // A TooLargeWhileSending raised while writing the body maps to body_too_large, and any
        // other IO failure maps to network.
        val code = if (e is TooLargeWhileSending) "body_too_large" else "network"
        continuation.resumeWithException(ApiException(code, 0))
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, including the early return below.
        response.use {
            // A body that fails to read is reported as a network failure.
            val body = try {
                response.body!!.string()
            } catch (e: IOException) {
                continuation.resumeWithException(ApiException("network", 0))
                return
            }
            if (response.isSuccessful) {
                continuation.resume(body)
            } else if (response.code == 413) {
                continuation.resumeWithException(ApiException("body_too_large", 413))
            } else {
                // Falls back to generic when the body is not an ErrorBody or carries no code.
                val code = runCatching { client.json.decodeFromString(ErrorBody.serializer(), body) }
                    .getOrNull()?.error?.code ?: "generic"
                continuation.resumeWithException(ApiException(code, response.code))
            }
        }
    }
}
