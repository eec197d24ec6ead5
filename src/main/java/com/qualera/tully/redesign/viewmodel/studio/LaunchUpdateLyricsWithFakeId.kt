/*
 * Replaces a temporary lyrics id with its real id in the lyric source, then reloads the current
 * project's lyrics and posts them to liveLyrics.
 */
package com.qualera.tully.redesign.viewmodel.studio

import androidx.lifecycle.viewModelScope
import com.qualera.tully.approach.utils.toIntSafely
import com.qualera.tully.redesign.Studio.Model.Lyrics
import kotlinx.coroutines.launch

internal fun MainStudioViewModel.launchUpdateLyricsWithFakeId(
    onError: ((it: Throwable) -> Unit)?,
    onFinally: (() -> Unit)?,
    oldId: Int?,
    newId: Int?,
) {
    viewModelScope.launch {
        try {
            // A null oldId or newId throws here, which skips the reload and reaches onError.
            lyricSource.syncLyricsFakeId(fakeId = oldId!!, realId = newId!!)
            // With no current project id, the coroutine returns early, but the finally block still
            // calls onFinally.
            val projectId: Int = projectLiveData.value?.first?.id?.toIntSafely() ?: return@launch
            val lyrics: Lyrics? = lyricSource.getLyricByProjectId(projectId)
            lyrics?.let { liveLyrics.postValue(it) }
        } catch (e: Throwable) {
            onError?.invoke(e)
        } finally {
            onFinally?.invoke()
        }
    }
}
