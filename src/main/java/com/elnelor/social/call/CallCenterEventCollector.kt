package com.elnelor.social.call

import com.elnelor.social.data.LiveEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Route server events into the call center: resync when the connection is
 * ready, apply call changes, and pass on signals for the current call only.
 */
internal class CallCenterEventCollector(private val center: CallCenter) :
    FlowCollector<LiveEvent> {
    override suspend fun emit(value: LiveEvent) {
        when {
            // Each Ready triggers a full resync, so state missed while offline is recovered.
            value == LiveEvent.Ready -> center.sync()
            value is LiveEvent.CallChanged -> center.apply(value.call)
            // Signals for any other call id, or when there is no current call, are dropped.
            value is LiveEvent.CallSignalArrived &&
                value.callId == center.call?.id -> center.handleSignal(value.signal)
        }
    }
}
