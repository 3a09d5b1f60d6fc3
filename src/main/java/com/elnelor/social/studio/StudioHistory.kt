/*
 * Undo history for the document. preview changes doc live without a checkpoint. commit pushes the
 * previous committed state onto past, capped at StudioCatalog.historyLimit. undo first commits any
 * pending preview, so it can be redone.
 */
package com.elnelor.social.studio

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class StudioHistory(initial: StudioDoc) {
    var doc by mutableStateOf(initial)
        private set
    var past by mutableStateOf<List<StudioDoc>>(emptyList())
        private set
    var future by mutableStateOf<List<StudioDoc>>(emptyList())
        private set
    /**
     * Last checkpointed state; doc may differ from it during a preview.
     */
    private var committed = initial

    fun preview(value: StudioDoc) {
        if (value != doc) future = emptyList()
        doc = value
    }

    fun commit(value: StudioDoc = doc) {
        if (value != committed) {
            past = (past + committed).takeLast(StudioCatalog.historyLimit)
            future = emptyList()
            committed = value
        }
        doc = value
    }

    fun undo() {
        commit()
        val last = past.lastOrNull() ?: return
        future = listOf(doc) + future
        past = past.dropLast(1)
        doc = last
        committed = last
    }

    /**
     * Pushes the current doc onto past and takes the first future state.
     */
    fun redo() {
        val next = future.firstOrNull() ?: return
        past = (past + doc).takeLast(StudioCatalog.historyLimit)
        future = future.drop(1)
        doc = next
        committed = next
    }
}
