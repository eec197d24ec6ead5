package com.qualera.tully.redesign.viewmodel.studio

import android.util.Log

import androidx.lifecycle.viewModelScope
import com.qualera.tully.approach.utils.toIntSafely
import com.qualera.tully.redesign.Studio.Model.Lyrics
import kotlinx.coroutines.launch

fun MainStudioViewModel.createLyrics(
    data: Lyrics,
    onError: ((Throwable) -> Unit)? = null,
    onFinally: (() -> Unit)? = null
) = viewModelScope.launch {
    try {
        Log.e("REACT_UPDATE_VM", "create lyric - $data")

        // Without a loaded project, or for a lyric begun before its project existed (projectId
        // "0"), nothing is created and no id is posted, yet onFinally still runs and no error is
        // raised.
        projectLiveData.value.also { projectEntry ->
            if (projectEntry != null && data.projectId != "0") {
                lyricSource.createEntry(data)
                // postValue is used so the id reaches observers even when this runs off the main
                // thread; several quick posts may collapse to the last.
                lyricIdLiveData.postValue(
                    lyricSource.fetchUpdatedId(
                        projectId = data.projectId.toIntSafely()
                    )

                )
            }
        }

    } catch (e: Throwable) {
        onError?.invoke(e)
    } finally {
        onFinally?.invoke()
    }
}
