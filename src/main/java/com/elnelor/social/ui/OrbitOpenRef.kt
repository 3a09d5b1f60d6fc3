/*
 * Wraps OrbitViewModel.open as a one-argument String function bound to a given receiver.
 */
package com.elnelor.social.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OrbitOpenRef(receiver: Any?) : FunctionReferenceImpl(1, receiver, OrbitViewModel::class.java, "open", "open(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    /**
     * The receiver must be an OrbitViewModel, or this cast throws.
     */
    override fun invoke(p0: String) = (receiver as OrbitViewModel).open(p0)
}
