package com.qualera.tully

import android.app.Application
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.reactlibrary.ComponentsPackage

/**
 * The application: hosts the React context and its native modules, as a React Native host does.
 */
class App : Application() {

    private var reactContext: ReactApplicationContext? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        reactContext = ReactApplicationContext(this).apply {
            catalystInstance.addNativeModules(ComponentsPackage().createNativeModules(this))
        }
    }

    fun getCurrentReactContext(): ReactContext? = reactContext

    companion object {
        private lateinit var instance: App

        @JvmStatic
        fun getInstance(): App = instance
    }
}
