package com.elnelor.social.push

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

/**
 * Everything the push layer remembers between processes.
 */
class PushStore(context: Context) {
  /**
   * Using the application context means the store never keeps an activity alive.
   */
  private val prefs: SharedPreferences =
      context.applicationContext.getSharedPreferences("push", Context.MODE_PRIVATE)

  /** Generated once, kept for the life of the install. */
  val installationId: String
    get() =
        prefs.getString(INSTALLATION, null) ?: UUID.randomUUID().toString().also {
          // If two callers read this at once before it is saved, each can get a different id, and
          // the last write wins.
          prefs.edit().putString(INSTALLATION, it).apply()
        }

  var registrationId: String?
    get() = prefs.getString(REGISTRATION, null)
    set(v) = prefs.edit().putString(REGISTRATION, v).apply()

  var fcmToken: String?
    get() = prefs.getString(TOKEN, null)
    set(v) = prefs.edit().putString(TOKEN, v).apply()

  /**
   * The forgetAccount method keeps this flag, so a later account is not asked for permission
   * again.
   */
  var permissionAsked: Boolean
    get() = prefs.getBoolean(ASKED, false)
    set(v) = prefs.edit().putBoolean(ASKED, v).apply()

  /**
   * This defaults to false, so until the server confirms, push is treated as off.
   */
  var serverEnabled: Boolean
    get() = prefs.getBoolean(SERVER, false)
    set(v) = prefs.edit().putBoolean(SERVER, v).apply()

  /** Last push result; setting it also stamps [lastResultAt]. */
  var lastResult: String?
    get() = prefs.getString(LAST_RESULT, null)
    set(v) = prefs.edit().putString(LAST_RESULT, v).putLong(LAST_AT, System.currentTimeMillis()).apply()

  /**
   * This is 0 until a result has been recorded.
   */
  val lastResultAt: Long get() = prefs.getLong(LAST_AT, 0)

  /** Last seen mail uid; `0` when not set. */
  var mailUid: Long
    get() = prefs.getLong("mail_uid", 0)
    set(v) = prefs.edit().putLong("mail_uid", v).apply()

  /** Uid validity the mail uid belongs to; `0` when not set. */
  var mailValidity: Long
    get() = prefs.getLong("mail_validity", 0)
    set(v) = prefs.edit().putLong("mail_validity", v).apply()

  // ---- per-conversation notification marks ---------------------------
  // A mark only ever moves forward.

  fun notifiedSeq(conversation: String): Long = prefs.getLong("seq:" + conversation, 0)

  /**
   * A smaller or equal seq is ignored, so a late or repeated push cannot move the mark back. For
   * example, with the mark at 7, a call with 5 leaves 7.
   */
  fun setNotified(conversation: String, seq: Long) {
    if (seq > notifiedSeq(conversation)) {
      prefs.edit().putLong("seq:" + conversation, seq).apply()
    }
  }

  /** Clears everything except the installation id and the permission-asked flag. */
  fun forgetAccount() {
    // These are read before the clear, because clear would wipe them and the getter would then
    // make a fresh id.
    val installation = installationId
    val asked = permissionAsked
    // All edits go into one editor, so the clear and the two restored values are written together.
    prefs.edit().clear().putString(INSTALLATION, installation).putBoolean(ASKED, asked).apply()
  }

  /**
   * Renaming any of these keys loses the saved values of existing installs.
   */
  private companion object {
    const val INSTALLATION = "installation"
    const val REGISTRATION = "registration"
    const val TOKEN = "token"
    const val SERVER = "server_enabled"
    const val ASKED = "permission_asked"
    const val LAST_RESULT = "last_result"
    const val LAST_AT = "last_result_at"
  }
}
