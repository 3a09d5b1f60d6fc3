/*
 * Closes the studio session when the owning DisposableEffect is disposed, except that non-story
 * sessions survive configuration changes of their owner activity.
 */
package com.elnelor.social.studio

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.elnelor.social.i18n.ownerActivity

class StudioDisposeEffect(
    private val purpose: StudioPurpose,
    private val context: Context,
    private val session: StudioViewModel
) : DisposableEffectResult {
    override fun dispose() {
        // Hikaye dışı oturumlar yapılandırma değişiminde (ör. döndürme) açık kalır.
        if (purpose != StudioPurpose.STORY) {
            val activity = context.ownerActivity()
            // With no owner activity found, the session is closed.
            if (activity != null && activity.isChangingConfigurations) return
        }
        session.close()
    }
}
