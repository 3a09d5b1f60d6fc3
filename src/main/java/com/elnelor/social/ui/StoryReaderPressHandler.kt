/*
 * Marks the story reader as held for as long as a pointer stays pressed, and is meant to run as a
 * pointer-input block.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class StoryReaderPressHandler(
    private val held: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: PointerInputScope) = scope.detectTapGestures(
        onPress = {
            held.setStoryReaderHeld(true)
            tryAwaitRelease()
            held.setStoryReaderHeld(false)
        },
    )
}
