package com.elnelor.social

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.elnelor.social.call.AndroidCallPlatform
import com.elnelor.social.call.CallPhase
import com.elnelor.social.data.KeystoreSessionStore
import com.elnelor.social.data.newApiClient
import com.elnelor.social.live.AndroidLivePlatform
import com.elnelor.social.push.AndroidPush
import com.elnelor.social.push.AppVisibility
import com.elnelor.social.push.NoticeTarget
import com.elnelor.social.ui.AppViewModel
import com.elnelor.social.ui.ChatMediaKit
import com.elnelor.social.ui.ElnelorApp
import kotlinx.coroutines.launch

/**
 * Uygulamanın ana ekranı; bildirimden gelen açılışları da karşılar.
 */
class MainActivity : ComponentActivity() {

    // ViewModel, bağımlılıkları uygulama bağlamıyla kurularak oluşturulur.
    private val app: AppViewModel by viewModels {
        viewModelFactory {
            initializer {
                // One push instance is shared, so the call platform's ringing check reads the same
                // object the view model receives.
                val push = AndroidPush(applicationContext)
                AppViewModel(
                    KeystoreSessionStore(applicationContext),
                    AndroidCallPlatform(applicationContext) { push.canRing },
                    AndroidLivePlatform(applicationContext),
                    push,
                    ChatMediaKit.android(applicationContext),
                    { token -> newApiClient(applicationContext, token) },
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kenardan kenara çizim.
        enableEdgeToEdge()
        // Soğuk açılış: açılış adresi yalnız ilk oluşturmada okunur,
        // yeniden oluşturmada tekrar işlenmez.
        if (savedInstanceState == null) opened(intent)
        setContent { ElnelorApp(app) }

        // Görüşme bitince kilit ekranı bayrağını söndür.
        lifecycleScope.launch {
            // Only the IDLE phase clears the lock-screen flags; other phases leave whatever
            // opened() set.
            snapshotFlow { app.calls.phase }.collect { phase ->
                if (phase == CallPhase.IDLE) showOverLock(false)
            }
        }
    }

    // Süreç zaten canlıyken gelen açılış.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The intent is replaced so later reads of getIntent see this opening rather than the one
        // the activity was first created with.
        setIntent(intent)
        opened(intent)
    }

    private fun opened(intent: Intent?) {
        // Intents without data, or with data that NoticeTarget does not recognise, are ignored
        // here.
        val target = NoticeTarget.from(intent?.data) ?: return
        // Arama açılışı: ekran kilitliyken de göster ve ekranı aç.
        if (target is NoticeTarget.Call) showOverLock(true)
        app.openFromNotice(target)
    }

    // Kilit ekranı üzerinde gösterme ve ekranı açma (API 27 ve üstü).
    private fun showOverLock(on: Boolean) {
        // Below API 27 nothing is set here, so a call opening cannot show over the lock screen
        // this way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(on)
            setTurnScreenOn(on)
        }
    }

    override fun onStart() {
        super.onStart()
        AppVisibility.inForeground = true
        // Ön plana dönüşte bildirimleri oturumla uzlaştır.
        app.reconcileNotices()
        // Hesap bilgisini tazele.
        app.refreshAccount()
    }

    override fun onStop() {
        // Visibility is cleared before the superclass stops, mirroring onStart, which sets it
        // after.
        AppVisibility.inForeground = false
        super.onStop()
    }
}
