/*
 * Satisfies PushPort with no-ops: there is no store, nothing is registered or forgotten, and state
 * always reports NOT_IN_THIS_BUILD.
 */
package com.elnelor.social.push

import com.elnelor.social.data.ApiClient

/** Push port for builds without push support. */
object NoPush : PushPort {
    override val store: PushStore? = null
    override suspend fun register(api: ApiClient) {}
    override suspend fun unregister(api: ApiClient) {}
    override fun state() = PushState.NOT_IN_THIS_BUILD
    override fun forgetAccount() {}
}
