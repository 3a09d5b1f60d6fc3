/*
 * Removes the lifecycle observer from its owner when the reader's effect is disposed, so it gets
 * no lifecycle events after the reader leaves composition.
 */
package com.elnelor.social.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class StoryReaderDisposeEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
