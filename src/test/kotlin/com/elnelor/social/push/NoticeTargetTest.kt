/*
 * Checks how NoticeTarget.from turns app notice links and web links into targets, and that it
 * gives null for any link it does not accept.
 */
package com.elnelor.social.push

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoticeTargetTest {
    private val id = "0f8fad5b-d9cb-469f-a165-70867728950e"

    private fun from(uri: String) = NoticeTarget.from(Uri.parse(uri))

    @Test
    fun appLinksOpenTheirTargets() {
        assertEquals(NoticeTarget.Chat(id), from("elnelor-notice://chat/$id"))
        assertEquals(NoticeTarget.Call(id, true), from("elnelor-notice://call/$id?answer=1"))
        assertEquals(NoticeTarget.Call(id, false), from("elnelor-notice://call/$id"))
        assertEquals(NoticeTarget.Activity(id), from("elnelor-notice://activity/$id"))
        assertEquals(NoticeTarget.Mail(7, 3, id), from("elnelor-notice://mail/7?v=3&r=$id"))
        assertNull(from("elnelor-notice://mail/0?v=3&r=$id"))
        assertNull(from("elnelor-notice://chat/not-an-id"))
        assertNull(from("elnelor-notice://stories/$id"))
    }

    @Test
    fun webLinksAreCheckedStrictly() {
        // A web link is accepted only over https, on host social-app.example, with no port and no
        // user info, and as exactly one of u or p followed by one segment.
        assertEquals(NoticeTarget.PublicProfile("ada_l"), from("https://social-app.example/u/ada_l"))
        assertEquals(NoticeTarget.PublicPost(id), from("https://social-app.example/p/$id"))
        assertNull(from("https://elsewhere.example/u/ada_l"))
        assertNull(from("https://social-app.example:8443/u/ada_l"))
        assertNull(from("https://me@social-app.example/u/ada_l"))
        // A username that carries an encoded slash is refused even though it is a single path
        // segment.
        assertNull(from("https://social-app.example/u/Ada%2Fx"))
        assertNull(from("https://social-app.example/u/ada_l/extra"))
        assertNull(from("http://social-app.example/u/ada_l"))
    }
}
