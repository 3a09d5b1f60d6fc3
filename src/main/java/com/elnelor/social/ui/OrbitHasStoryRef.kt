/*
 * Wraps RingState.hasStory as a one-argument function bound to a given receiver, so it can be
 * passed where a function from OrbitPerson is expected.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.OrbitPerson
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OrbitHasStoryRef(receiver: Any?) : FunctionReferenceImpl(1, receiver, OrbitViewModel.RingState::class.java, "hasStory", "hasStory(Lcom/elnelor/social/data/OrbitPerson;)Z", 0), Function1<OrbitPerson, Any?> {
    /**
     * The receiver must be a RingState, or this cast throws ClassCastException.
     */
    override fun invoke(p0: OrbitPerson) = (receiver as OrbitViewModel.RingState).hasStory(p0)
}
