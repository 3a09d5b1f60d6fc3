/*
 * Connects a pointer input scope to stroke drawing by passing each gesture to studioStrokeGesture,
 * along with the history, the session and the current tool, colour, brush, eraser, compare and
 * preview states.
 */
package com.elnelor.social.studio

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Oturum meşgul değilse her dokunuş hareketini çizim işleyicisine verir.
 */
internal suspend fun PointerInputScope.handleStudioPointer(
    session: StudioViewModel,
    history: StudioHistory,
    nowCompare: State<Boolean>,
    nowPreview: State<Bitmap?>,
    nowTool: State<String>,
    nowColor: State<String>,
    nowBrush: State<Float>,
    nowEraser: State<Boolean>,
    activeStroke: MutableState<StudioStroke?>,
    errorAction: MutableState<String?>
) {
    // busy is read only once, when this handler starts; if it is true, this call handles no
    // gestures.
    if (session.busy) return
    // Repeats for every gesture, waiting for all pointers to lift between gestures.
    awaitEachGesture {
        studioStrokeGesture(
            history, session, nowCompare, nowPreview, nowTool, nowColor,
            nowBrush, nowEraser, activeStroke, errorAction
        )
    }
}
