package com.elnelor.social.data

/** Keeps the session token between app starts. */
interface SessionStore {
    fun load(): String?

    fun save(token: String)

    fun clear()
}
