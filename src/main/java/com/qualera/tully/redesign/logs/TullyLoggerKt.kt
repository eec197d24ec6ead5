/*
 * Top-level log functions forward to TullyLogger's companion and are exposed to Java as
 * TullyLoggerKt.
 */
@file:JvmName("TullyLoggerKt")

package com.qualera.tully.redesign.logs

fun log( tag: Any?, message: String){
    TullyLogger.log(tag,message)
}

fun log( message: String){
    log(null, message)
}
