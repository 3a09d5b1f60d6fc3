/*
 * Wraps the base context through L10n.wrap before anything else runs, then at creation calls
 * L10n.initialize, Notices.ensureChannels and Firebase.start once per process, in that order.
 */
package com.elnelor.social

import android.app.Application
import android.content.Context
import com.elnelor.social.i18n.L10n
import com.elnelor.social.push.Firebase
import com.elnelor.social.push.Notices

class ElnelorApplication : Application() {

    override fun attachBaseContext(base: Context) {
        // Temel bağlam, uygulamanın dil ayarıyla sarılarak kurulur.
        super.attachBaseContext(L10n.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()
        L10n.initialize(this)
        Notices.ensureChannels(this)
        Firebase.start(this)
    }
}
