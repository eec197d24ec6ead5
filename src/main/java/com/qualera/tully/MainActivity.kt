/*
 * Hosts the screens the JS app asks for and forwards Android lifecycle events to the React context
 * that App holds. Through Drive it opens the main studio (blank, with a beat, or for a project) or
 * the latency screen in main_container, each one pushed on the back stack. It also launches other
 * apps and settles each promise it is given; login and logout go to the lyrics view model. On
 * creation it requests the latest app version, whose answer is handled by onLatestAppVersion, and
 * it registers the export callback that onDestroy removes.
 */
package com.qualera.tully

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import com.facebook.react.bridge.Promise
import com.google.firebase.database.DataSnapshot
import com.qualera.tully.Firebase.Constants
import com.qualera.tully.Firebase.FirebaseData
import com.qualera.tully.Firebase.FirebaseDatabaseEvents
import com.qualera.tully.approach.utils.export.ExportFilesUtil
import com.qualera.tully.approach.viewmodel.LyricSharedViewModel
import com.qualera.tully.FirebaseDataModels.BeatAudio
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.redesign.conversion.Conversion
import com.qualera.tully.redesign.ui.fragment.latency.LatencyOffsetFragment
import com.qualera.tully.redesign.ui.fragment.studio.MainStudioFragment
import com.reactlibrary.DriveModule
import com.reactlibrary.interfaces.Drive
import com.reactlibrary.interfaces.DriveCallbacks
import com.reactlibrary.model.Asset
import com.reactlibrary.model.NewProject
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * The launcher activity: the JS app's current activity, which carries out the drive actions it asks for.
 */
class MainActivity : AppCompatActivity(), Drive, DriveCallbacks, FirebaseDatabaseEvents {

    /**
     * A getter, not a stored value, so each use reads whatever context App holds at that moment,
     * which may be null.
     */
    private val reactContext get() = App.getInstance().getCurrentReactContext()

    /** Follows the lyrics of the signed-in user: fake-id swaps and deletions from DriveBridge. */
    private lateinit var lyricSharedViewModel: LyricSharedViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // login and logout use this. As a lateinit property, touching it before this line throws.
        lyricSharedViewModel = getViewModel()
        // The activity passes itself in as the FirebaseDatabaseEvents whose onLatestAppVersion it
        // implements.
        FirebaseData(this).getLatestAppVersion()
        // Paired with removeExportFilesCallback in onDestroy.
        DriveModule.setExportFilesCallback(get<ExportFilesUtil>())
    }

    /** Shows the stored update popup when it is on and names a newer version than this app's. */
    override fun onLatestAppVersion(dataSnapshot: DataSnapshot?) {
        // Without a snapshot, or with a version code that is not a number, the method returns here
        // and shows no dialog.
        val latest = dataSnapshot?.child(Constants.VERSION_CODE)?.value as? Number ?: return
        val own = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
        // The != true test also rejects null and non-Boolean values, so the popup needs an
        // explicit true. For example, stored version 42 against an installed 41 shows the popup,
        // while 41 or lower does not. A finishing activity gets no dialog.
        if (dataSnapshot.child(Constants.SHOW_UPDATE_POPUP).value != true || latest.toLong() <= own || isFinishing) return
        // A mandatory popup cannot be cancelled and gets no OK button, so nothing on it closes it.
        val mandatory = dataSnapshot.child(Constants.SHOW_MANDATORY_POPUP).value == true
        AlertDialog.Builder(this)
            .setTitle(dataSnapshot.child(Constants.POPUP_TITLE).value as? String)
            .setMessage(dataSnapshot.child(Constants.POPUP_MESSAGE).value as? String)
            .setCancelable(!mandatory)
            .apply { if (!mandatory) setPositiveButton(android.R.string.ok, null) }
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Makes this activity the React context's current activity, which onDestroy checks.
        reactContext?.onHostResume(this)
    }

    override fun onDestroy() {
        DriveModule.removeExportFilesCallback()
        // Tears down the React host only while this activity is still its current one, so a newer
        // activity that has already resumed keeps the context running.
        if (reactContext?.currentActivity === this) reactContext?.onHostDestroy()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes results on so that native modules waiting for activity results receive them.
        reactContext?.onActivityResult(this, requestCode, resultCode, data)
    }

    /** Screens such as the tracks studio ask through requestPermissions on this activity; the answer goes back to them. */
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every attached fragment gets the result, whatever the request code, so each must check
        // the code itself.
        supportFragmentManager.fragments.forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }

    override fun getDriveCallbacksHandler(): DriveCallbacks = this

    override fun init(resetProject: Boolean, promise: Promise) {
        // Resolves at once with null.
        promise.resolve(null)
    }

    override fun openOtherApp(packageName: String, promise: Promise) {
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent == null) {
            // A package with no launchable activity, for example one that is not installed,
            // rejects the promise instead of resolving it.
            promise.reject(RuntimeException("No app to open for $packageName"))
            return
        }
        startActivity(intent)
        promise.resolve(null)
    }

    override fun createProject(promise: Promise) = openStudio(null, null, promise)

    override fun createProjectWithBeat(beat: Asset, promise: Promise) =
        openStudio(null, Conversion.getBeatFromModel(beat), promise)

    override fun openProject(project: NewProject, promise: Promise) = openStudio(Conversion.getProjectFromModel(project), null, promise)

    /** The main studio for a project, or a blank one (optionally with a beat to start from). */
    private fun openStudio(project: Project?, audio: BeatAudio?, promise: Promise) {
        // Because of replace plus addToBackStack, Back returns to the previous screen in
        // main_container. The promise resolves once the transaction is committed, which may be
        // before the fragment is shown, because commit runs asynchronously.
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_container, MainStudioFragment.newInstance(project, audio))
            .addToBackStack(null)
            .commit()
        promise.resolve(null)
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
