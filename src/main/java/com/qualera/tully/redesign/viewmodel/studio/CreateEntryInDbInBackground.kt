/*
 * Stores a lyric through lyricSource in the same way as createEntryInDB, but the coroutine runs on
 * Dispatchers.Default, so onError and onFinally are also called off the main thread.
 */
package com.qualera.tully.redesign.viewmodel.studio

import androidx.lifecycle.viewModelScope
import com.qualera.tully.redesign.Studio.Model.Lyrics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun MainStudioViewModel.createEntry(
    lyrics: Lyrics,
    onError: ((Throwable) -> Unit)? = null,
    onFinally: (() -> Unit)? = null
) =viewModelScope.launch(Dispatchers.Default) {
    try {
        lyricSource.createEntryInDB(lyrics)

    } catch (e: Throwable) {
        onError?.invoke(e)
    } finally {
        onFinally?.invoke()
    }
}
