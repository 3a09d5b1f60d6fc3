package com.elnelor.social.data

import okhttp3.Call

/**
 * Cancels the upload's HTTP call when invoked.
 */
internal class UploadCancelHandler(private val call: Call) : (Throwable?) -> Unit {
    /**
     * The throwable is ignored: any completion reason cancels the call.
     */
    override fun invoke(e: Throwable?) {
        call.cancel()
    }
}
