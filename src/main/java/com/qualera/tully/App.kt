/*
 * Sets up process-wide state when the app starts: Koin with six modules, the Volley manager, and
 * one React context whose native modules come from ComponentsPackage. The instance is kept in the
 * companion object, so code without a Context, such as the import activities and MainActivity, can
 * reach the React context through getInstance().
 */
package com.qualera.tully

import android.app.Application
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.qualera.tully.approach.di.appModule
import com.qualera.tully.approach.di.daoModule
import com.qualera.tully.approach.di.dataModule
import com.qualera.tully.approach.di.networkModule
import com.qualera.tully.approach.di.utilModule
import com.qualera.tully.approach.di.viewModelModule
import com.qualera.tully.redesign.network.rest.TullyVolleyManager
import com.reactlibrary.ComponentsPackage
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/**
 * The application: starts Koin with the app's modules and hosts the React context and its native
 * modules, as a React Native host does.
 */
class App : Application() {

    /**
     * Null until onCreate builds it. This is the only holder of the context that
     * getCurrentReactContext hands out.
     */
    private var reactContext: ReactApplicationContext? = null

    override fun onCreate() {
        super.onCreate()
        // Stored before anything else so that getInstance() works for everything that follows.
        // Calling it before this line throws, because the field is lateinit.
        instance = this
        startKoin {
            androidContext(this@App)
            modules(appModule, viewModelModule, dataModule, daoModule, networkModule, utilModule)
        }
        TullyVolleyManager.init(this)
        reactContext = ReactApplicationContext(this).apply {
            catalystInstance.addNativeModules(ComponentsPackage().createNativeModules(this))
        }
    }

    override fun onTerminate() {
        stopKoin()
        super.onTerminate()
    }

    fun getCurrentReactContext(): ReactContext? = reactContext

    companion object {
        private lateinit var instance: App

        @JvmStatic
        fun getInstance(): App = instance
    }
}
