package com.qualera.tully.redesign.viewmodel.studio

import androidx.lifecycle.MutableLiveData

/**
 * A MutableLiveData whose value is the last one set or posted, also while a post is still on its
 * way to the main thread, so asset callbacks that arrive in quick succession each build on the
 * list the one before published.
 */
class LatestValueLiveData<T> : MutableLiveData<T>() {
    /**
     * Volatile, so a post from a worker thread is seen by the next read on the main thread.
     */
    @Volatile
    private var latest: T? = null

    override fun postValue(value: T?) {
        // Set before super, so getValue returns the new value before the post is delivered.
        latest = value
        super.postValue(value)
    }

    override fun setValue(value: T?) {
        latest = value
        super.setValue(value)
    }

    /**
     * Observers are still notified by LiveData itself.
     */
    override fun getValue(): T? = latest
}
