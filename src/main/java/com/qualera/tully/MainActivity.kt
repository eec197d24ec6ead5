package com.qualera.tully

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.facebook.react.bridge.Promise
import com.qualera.tully.approach.viewmodel.LyricSharedViewModel
import com.qualera.tully.redesign.ui.fragment.latency.LatencyOffsetFragment
import com.reactlibrary.interfaces.Drive
import com.reactlibrary.interfaces.DriveCallbacks
import com.reactlibrary.model.Asset
import com.reactlibrary.model.NewProject
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * The launcher activity: the JS app's current activity, which carries out the drive actions it asks for.
 */
class MainActivity : AppCompatActivity(), Drive, DriveCallbacks {

    private val reactContext get() = App.getInstance().getCurrentReactContext()

    /** Follows the lyrics of the signed-in user: fake-id swaps and deletions from DriveBridge. */
    private lateinit var lyricSharedViewModel: LyricSharedViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        lyricSharedViewModel = getViewModel()
    }

    override fun onResume() {
        super.onResume()
        reactContext?.onHostResume(this)
    }

    override fun onDestroy() {
        if (reactContext?.currentActivity === this) reactContext?.onHostDestroy()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        reactContext?.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun getDriveCallbacksHandler(): DriveCallbacks = this

    override fun init(resetProject: Boolean, promise: Promise) {
        promise.resolve(null)
    }

    override fun openOtherApp(packageName: String, promise: Promise) {
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent == null) {
            promise.reject(RuntimeException("No app to open for $packageName"))
            return
        }
        startActivity(intent)
        promise.resolve(null)
    }

    override fun createProject(promise: Promise) {
        promise.reject(RuntimeException("Not implemented"))
    }

    override fun createProjectWithBeat(beat: Asset, promise: Promise) {
        promise.reject(RuntimeException("Not implemented"))
    }

    override fun openProject(project: NewProject, e: Promise) {
        e.reject(RuntimeException("Not implemented"))
    }

    override fun openLatency() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_container, LatencyOffsetFragment.newInstance())
            .addToBackStack(null)
            .commit()
    }

    override fun login() {
        lyricSharedViewModel.fetchToken()
    }

    override fun logout() {
        lyricSharedViewModel.cleanData()
    }
}
