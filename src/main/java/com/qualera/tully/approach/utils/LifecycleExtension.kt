/*
 * Observes LiveData while the owner's lifecycle allows and passes only non-null values to the
 * action.
 */
package com.qualera.tully.approach.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

fun <T> LifecycleOwner.subscribe(
    liveData: LiveData<T>,
    action: (T) -> Unit
) {
    liveData.observe(this, Observer {
        it?.let {
            action.invoke(it)
        }
    })
}
