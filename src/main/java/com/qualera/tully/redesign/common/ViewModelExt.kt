/*
 * Fragment-scoped ViewModel lookup, and LiveData observation through a plain lambda.
 */
package com.qualera.tully.redesign.common

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders

fun <VM : ViewModel> Fragment.createVM(modelClass: Class<VM>): VM = ViewModelProviders.of(this).get(modelClass)

fun <DATA> LiveData<DATA>.observeByLambda(lifecycleOwner: LifecycleOwner, observeFun: (data: DATA) -> Unit) {
    observe(lifecycleOwner, androidx.lifecycle.Observer {
        // Null values are dropped, so observeFun is never called with null.
        it?.let {
            observeFun(it)
        }
    })
}
