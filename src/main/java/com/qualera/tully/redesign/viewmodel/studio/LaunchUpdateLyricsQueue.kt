/*
 * Passes edited lyrics HTML for a project to the lyric source's queue update in the view-model
 * scope, routing failures to onError and calling onFinally either way.
 */
package com.qualera.tully.redesign.viewmodel.studio

import android.util.Log
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun MainStudioViewModel.launchUpdateLyricsQueue(
    onError: ((it: Throwable) -> Unit)?,
    onFinally: (() -> Unit)?,
    projectId: Int,
    lyricsHtml: String,
) {
    viewModelScope.launch {
        try {
            Log.e("REACT_UPDATE_VM", "update lyric - $projectId")
            lyricSource.updateQueueEntry(projectId, lyricsHtml)
        } catch (e: Throwable) {
            onError?.invoke(e)
        } finally {
            onFinally?.invoke()
        }
    }
}
