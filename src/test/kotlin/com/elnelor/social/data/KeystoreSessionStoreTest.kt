/*
 * Checks that KeystoreSessionStore keeps a token across new instances, writes only ciphertext into
 * the "session" preferences, and that a clear made through one instance is seen by another.
 */
package com.elnelor.social.data

import com.elnelor.social.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeystoreSessionStoreTest {
    @Test
    fun tokenSurvivesANewInstanceEncryptedAndIsCleared() {
        AndroidKeyStoreStandIn.install()
        val context = RuntimeEnvironment.getApplication()
        val first = KeystoreSessionStore(context)
        assertNull(first.load())
        first.save("token-123")
        // Only ciphertext reaches the preferences file.
        val stored = context.getSharedPreferences("session", 0).all.values.joinToString()
        assertFalse(stored.contains("token-123"))
        assertEquals("token-123", KeystoreSessionStore(context).load())
        KeystoreSessionStore(context).clear()
        // first reads after a different instance cleared, so load cannot be answered from a copy
        // that first keeps.
        assertNull(first.load())
    }
}
