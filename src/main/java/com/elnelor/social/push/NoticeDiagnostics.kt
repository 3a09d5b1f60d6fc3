/*
 * Bundles notification permission, channel importance and interruption-filter values, deriving
 * whether message notifications pop up and whether Do Not Disturb is active.
 */
package com.elnelor.social.push

data class NoticeDiagnostics(
    val permission: Boolean,
    val appEnabled: Boolean,
    val messagesImportance: Int,
    val callsImportance: Int,
    val interruptionFilter: Int,
    val fullScreen: Boolean
) {
    val messagesPopUp: Boolean
        get() = permission && appEnabled && messagesImportance >= android.app.NotificationManager.IMPORTANCE_HIGH
    /**
     * UNKNOWN (0) and ALL count as off; PRIORITY, NONE and ALARMS count as on.
     */
    val doNotDisturb: Boolean
        get() = interruptionFilter > android.app.NotificationManager.INTERRUPTION_FILTER_ALL
}
