/*
 * Swaps a temporary project id for the real one in the lyric source, then fetches lyrics under the
 * new id and posts any result to liveLyrics.
 */
package com.qualera.tully.redesign.viewmodel.studio

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.qualera.tully.redesign.Studio.Model.Lyrics
import kotlinx.coroutines.launch

internal fun MainStudioViewModel.launchUpdateProjectWithFakeId(
    onError: ((it: Throwable) -> Unit)?,
    onFinally: (() -> Unit)?,
    id: String?,
    newProjectId: Int?,
    oldProjectId: Int?,
) {
    viewModelScope.launch {
        try {
            Log.e(
                "REACT_UPDATE_VM",
                "updateProjectWithFakeId - oldId $id / newId ${newProjectId}"
            )
            // A null old or new id throws here, which skips the fetch and goes to onError.
            lyricSource.syncProjectFakeId(
                fakeId = oldProjectId!!,
                realId = newProjectId!!
            )

            // newProjectId is known to be non-null here because the !! above succeeded.
            val lyrics: Lyrics? = lyricSource.getLyricByProjectId(newProjectId)
            lyrics?.let { liveLyrics.postValue(it) }
        } catch (e: Throwable) {
            onError?.invoke(e)
        } finally {
            onFinally?.invoke()
        }
    }
}
