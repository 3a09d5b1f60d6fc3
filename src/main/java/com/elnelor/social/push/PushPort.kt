package com.elnelor.social.push

import com.elnelor.social.data.ApiClient

/**
 * The push boundary. Builds without push keep the defaults.
 */
interface PushPort {
  /**
   * One store instance holds what the push layer keeps across processes, so every implementation
   * reads and writes the same preferences.
   */
  val store: PushStore?

  /**
   * Unlike the members below, this has no default, so a build without push must still report a
   * state.
   */
  fun state(): PushState

  /** Notice diagnostics, or `null` when this build has none. */
  fun diagnostics(): NoticeDiagnostics? = null

  /** Whether this build can ring; `false` by default. */
  val canRing: Boolean get() = false

  /** Brings the registration back in line with the server; does nothing by default. */
  suspend fun reconcile(api: ApiClient) {}

  /** Registers this device for push. */
  suspend fun register(api: ApiClient)

  /** Unregisters this device from push. */
  suspend fun unregister(api: ApiClient)

  /** Forgets the push state of the current account. */
  fun forgetAccount()

  /** A conversation was read up to [readSeq] elsewhere; does nothing by default. */
  fun readElsewhere(conversation: String, readSeq: Long) {}
}
