/*
 * Drives MainActivity under Robolectric the way the JS app does, through DriveModule bridge calls,
 * with ApiServer answering GraphQL and JsAppStandIn recording each call made to the JS side. The
 * tests check how lyrics are saved, how projects are renamed, what happens offline and how
 * recording takes behave. Before each test, start() launches the server, points ApolloManager at
 * it, builds the activity and seeds the JS app. Each test then opens a studio and fires the
 * page-load callback by hand. Typed lyrics arrive through the editor's JavaScript interface.
 * Results produced off the main thread are awaited with waitFor, and timed behaviour is advanced
 * with idleFor on the main looper's clock.
 */
package com.qualera.tully.redesign.controller.studio

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import apiserver.ApiServer
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.qualera.tully.App
import com.qualera.tully.CustomView.RedRecorderVisualizerView
import com.qualera.tully.Firebase.Constants
import com.qualera.tully.MainActivity
import com.qualera.tully.R
import com.qualera.tully.TestPromise
import com.qualera.tully.Utils.Utils
import com.qualera.tully.approach.database.dao.LyricsQueueDao
import com.qualera.tully.approach.network.ApolloManager
import com.qualera.tully.redesign.dialogs.bottom_sheet.RenameBottomSheet
import com.qualera.tully.redesign.ui.view.richTextView.RichEditText
import com.qualera.tully.redesign.ui.view.richTextView.RichWebView
import com.reactlibrary.DriveModule
import jsapp.JsAppStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioManager
import java.io.File
import java.net.URLEncoder
import java.time.Duration
import javax.sound.sampled.AudioSystem

/** The main studio's lyrics, project and recording jobs, opened as the JS app opens it through DriveBridge. */
@RunWith(RobolectricTestRunner::class)
class MainStudioTest {
    /**
     * A fresh server is started for each test, so projects and lyrics added in one test never
     * reach another.
     */
    private lateinit var server: ApiServer
    private lateinit var activityController: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var bridge: DriveModule
    private lateinit var jsApp: JsAppStandIn
    private lateinit var dao: LyricsQueueDao

    @Before
    fun start() {
        // The server is started before the activity is built, so ApolloManager already points at
        // it when the studio makes its first request.
        server = ApiServer.start("token")
        ApolloManager.serverUrl = server.graphqlUrl()
        // setup() takes the activity through create, start and resume, so the studio is live
        // before any bridge call.
        activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = activityController.get()
        // The React context has to exist once setup() returns; the !! makes a missing one fail
        // here, not in a later bridge call.
        val reactContext = App.getInstance().getCurrentReactContext()!!
        bridge = reactContext.catalystInstance.getNativeModule(DriveModule::class.java)
        jsApp = JsAppStandIn.install(reactContext)
        // Project 2, "Empty", is the same project that openProject() passes to the bridge.
        jsApp.seed("{'projects': [{'id': 2, 'title': 'Empty'}], 'accessToken': 'token', 'catalogId': 7}")
        // The DAO is resolved from Koin's global context by the field's declared type.
        dao = GlobalContext.get().get()
    }

    @After
    fun stop() {
        // The lifecycle is unwound in order before the server stops.
        activityController.pause().stop().destroy()
        server.stop()
    }

    /**
     * idle() runs only the main-looper tasks that are already due and does not move the looper
     * clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * idleFor() moves the main looper's clock forward by millis and runs every task that falls
     * due, such as the auto-save ticks the tests wait out.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun editor(): RichEditText = activity.findViewById(R.id.fsm_rich_edit_text)

    /** The page loaded; lyrics typed into it arrive as its callback does (Robolectric runs no JavaScript). */
    private fun showStudio(promise: TestPromise) {
        // Idling first lets the bridge's posted work settle the promise; if it was rejected, its
        // error becomes the failure message.
        idle()
        assertTrue(promise.error, promise.resolved)
        val web = editor().getmEditor()
        // Robolectric loads no pages, so onPageFinished is called with the last loaded URL to let
        // the editor carry on as if its page had loaded.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        idle()
    }

    /**
     * This is the object the editor registered under the name "JSInterface"; the cast fails the
     * test if it is any other type.
     */
    private fun page() = shadowOf(editor().getmEditor()).getJavascriptInterface("JSInterface") as RichWebView.EditorJavaScriptInterface

    private fun type(html: String) {
        // URLEncoder writes spaces as '+', so each '+' is turned into %20. For example, "<p>one
        // two</p>" is sent as "%3Cp%3Eone%20two%3C%2Fp%3E" after the fixed prefix.
        page().callback(URLEncoder.encode("~!~!~!~!~!~!~!~!~!~!~!~!$html", "UTF-8").replace("+", "%20"))
        idle()
    }

    /** Project 2, which has no beat and no lyrics yet; returns once the studio has looked for its lyrics. */
    private fun openProject(awaitLyrics: Boolean = true) {
        val project = WritableNativeMap()
        project.putInt("id", 2)
        project.putString("title", "Empty")
        project.putArray("assets", WritableNativeArray())
        val promise = TestPromise()
        bridge.openProject(project, promise)
        showStudio(promise)
        // Once the lyrics loader is no longer visible, the studio has finished looking for the
        // project's lyrics; anEmptyEditorIsNotSavedOverLyricsStillLoading skips this wait because
        // it keeps the server locked.
        if (awaitLyrics) waitFor { activity.findViewById<View>(R.id.fsp_lyrics_loader).visibility != View.VISIBLE }
    }

    private fun openBlankStudio() {
        val promise = TestPromise()
        bridge.createProject(promise)
        showStudio(promise)
    }

    /**
     * Blocks on the DAO's versions for the project and keeps only each version's HTML, in the
     * order the DAO returns them.
     */
    private fun queued(projectId: Int) = runBlocking { dao.getVersions(projectId) }.map { it.dataHtml }

    /**
     * Checks up to 100 times, 50 ms of real time apart (about five seconds), and drains the main
     * looper between checks so callbacks posted from other threads can run.
     */
    private fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 100) {
            if (condition()) return
            Thread.sleep(50)
            idle()
        }
        // One last check after the loop, so a condition that becomes true on the final round still
        // passes.
        assertTrue("timed out", condition())
    }

    private fun tap(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private val recordPermissions = arrayOf(Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * The permissions are granted on the application through its shadow.
     */
    private fun grantRecording() = shadowOf(App.getInstance()).grantPermissions(*recordPermissions)

    /**
     * Records through the player's record button for [millis] of the recorder's clock (the real one);
     * the studio then shows the default player, whose record button stops the take.
     */
    private fun record(millis: Long) {
        // Time passes on the real clock with Thread.sleep because the recorder measures the take
        // on that clock; idleFor(300) then lets the UI catch up.
        tap(R.id.vspwb_record_btn)
        Thread.sleep(millis)
        idleFor(300)
    }

    private fun recordIndicator() = activity.findViewById<View>(R.id.img_record_indicator_appbar).visibility

    /**
     * Lists only the .wav files in the asset folder; the !! fails the test if that folder cannot
     * be listed.
     */
    private fun takes() = Utils.getDirectory(activity, Constants.ASSET_FOLDER).listFiles { f: File -> f.name.endsWith(".wav") }!!.toList()

    /**
     * Each recorded call starts with the method name followed by a space.
     */
    private fun createdAssets() = jsApp.receivedCalls.filter { it.startsWith("createProjectAsset ") }

    @Test
    fun typingInABlankStudioCreatesTheProjectThroughTheJsSideAndItsLyrics() {
        server.addProject(3, "First line")
        openBlankStudio()
        type("<p>First line</p>")
        // Two projects means the seeded project 2 plus the one the studio asked the JS side to
        // create.
        waitFor { jsApp.getProjects().size == 2 }
        assertTrue(jsApp.receivedCalls.toString(), jsApp.receivedCalls.any { it.startsWith("createProject ") })
        // The lyric record belongs to the project the JS side created (id 3), none is left without one.
        waitFor { queued(3) == listOf("<p>First line</p>") }
        assertEquals(listOf(3), runBlocking { dao.getAllLyrics() }.map { it.projectId })
        // The studio's one view model answers the id swap: the API gets one lyrics record, and the next auto-save none.
        waitFor { runBlocking { dao.getLyricsByProjectId(3)?.lyricId } != null }
        // Six seconds covers more than one five-second auto-save tick, so a second save of
        // unchanged lyrics would show up as a second API record in the next check.
        idleFor(6000)
        assertEquals(listOf(3), server.lyrics.map { it["project_id"] })
    }

    @Test
    fun editedLyricsAreQueuedEveryFiveSecondsAndOnPauseUnchangedOnesAreNot() {
        openProject()
        type("<p>one</p>")
        waitFor { queued(2) == listOf("<p>one</p>") }
        type("<p>one two</p>")
        // One auto-save tick with changed lyrics queues a second version.
        idleFor(5000)
        waitFor { queued(2) == listOf("<p>one</p>", "<p>one two</p>") }
        // A tick with no change since the last save must not add a version.
        idleFor(5000)
        type("<p>one two three</p>")
        // Pausing saves the third edit straight away, without waiting for a tick.
        activityController.pause()
        waitFor { queued(2) == listOf("<p>one</p>", "<p>one two</p>", "<p>one two three</p>") }
        // Resumed so that the teardown's pause() starts from a resumed activity.
        activityController.resume()
    }

    @Test
    fun anEmptyEditorIsNotSavedOverLyricsStillLoading() {
        server.addProject(2, "Empty")
        server.addLyrics(2, 7, "<p>Kept</p>")
        // The lyrics API answers only after the studio has paused, resumed and passed an auto-save tick.
        synchronized(server) {
            openProject(awaitLyrics = false)
            // The page reports that it is showing its placeholder, meaning the editor is empty
            // while the lyrics are still on their way.
            page().placeHolderAdded()
            activityController.pause().resume()
            idleFor(6000)
        }
        waitFor { editor().html.contains("Kept") }
        // Only the server's lyrics were queued; the empty editor from the pause and the tick left
        // no version behind.
        assertEquals(listOf("<p>Kept</p>"), queued(2))
    }

    @Test
    fun theTitleShowsTheProjectAndItsSheetRenamesItOnTheJsSide() {
        openProject()
        val title = activity.findViewById<TextView>(R.id.title_TbV)
        assertEquals("Empty", title.text.toString())
        title.performClick()
        idle()
        // The rename sheet is found by its class name used as the fragment tag.
        val sheet = activity.supportFragmentManager.findFragmentByTag(RenameBottomSheet::class.java.name)!!.requireView()
        sheet.findViewById<TextView>(R.id.bsr_input).text = "Night song"
        sheet.findViewById<View>(R.id.bsr_save).performClick()
        idle()
        assertTrue(jsApp.receivedCalls.toString(), jsApp.receivedCalls.any { it.startsWith("updateProject ") })
        assertEquals("Night song", jsApp.getProjects()[0]["title"])
        // The title is updated in the studio as well as on the JS side.
        assertEquals("Night song", title.text.toString())
    }

    @Test
    fun offlineAProjectWithNoSavedLyricsAsksTheJsAppForThem() {
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With a null active network, the connectivity manager reports no connection, which is the
        // offline case.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        openProject()
        // Project 2's id is the only argument in the recorded call.
        assertTrue(jsApp.receivedCalls.toString(), jsApp.receivedCalls.contains("getLyricsWithKey [2]"))
    }

    @Test
    fun lyricsFromTheJsAppReplaceTheEditorsLyrics() {
        openProject()
        type("<p>old</p>")
        bridge.updateOpenedProjectLyrics("<p>From JS</p>")
        idle()
        assertEquals("<p>From JS</p>", editor().html)
    }

    @Test
    fun aProjectsTakeNotOnTheDeviceIsItsAudioOffline() {
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // The asset's file is never written to the asset folder, so the take is not on the device.
        jsApp.seed("{'projects': [{'id': 2, 'title': 'Empty'}], 'assets': [{'id': 21, 'projectId': 2, 'type': 'PROJECT_RECORDING',"
                + " 'title': 'Take 1', 'file': {'fileName': 'take.wav', 'size': 5044, 'mediaUrl': 'http://127.0.0.1:1/take.wav'}}]}")
        openProject()
        assertEquals("Take 1", activity.findViewById<TextView>(R.id.track_name_PD).text.toString())
    }

    @Test
    fun offlineABeatNotOnTheDeviceShowsTheSavedBanner() {
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val file = WritableNativeMap()
        file.putString("fileName", "slow.mp3")
        file.putInt("size", 1000)
        file.putString("mediaUrl", "http://127.0.0.1:1/slow.mp3")
        val beat = WritableNativeMap()
        beat.putInt("id", 10)
        beat.putString("title", "Slow beat.mp3")
        beat.putString("type", "IMPORT_BEAT")
        beat.putMap("file", file)
        val promise = TestPromise()
        bridge.createProjectWithBeat(beat, promise)
        showStudio(promise)
        // The banner is looked up inside the activity's content view, not the studio's own views.
        val banner = activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
            .findViewById<TextView>(R.id.vmc_confirm)
        // The wording must match exactly, including the line break followed by a space.
        assertEquals("No internet connection. Syncing will\n continue when you are online.", banner.text.toString())
        assertTrue(banner.isShown)
    }

    @Test
    fun aTakeIsSavedAsAWavOfItsLengthAndSentToTheJsSide() {
        grantRecording()
        openProject()
        record(1300)
        assertEquals(View.VISIBLE, recordIndicator())
        val shown = activity.findViewById<TextView>(R.id.recording_time_end_PD).text.toString()
        // Allows 0:01 to 0:04 for a take of 1.3 s of real time plus scheduling delay.
        assertTrue("elapsed time shown: $shown", shown.matches(Regex("0:0[1-4]")))
        tap(R.id.record_button_PD)
        idleFor(300)
        assertEquals(View.GONE, recordIndicator())
        assertFalse(activity.findViewById<View>(R.id.recording_container_PD).isShown)

        val wav = AudioSystem.getAudioFileFormat(takes().single())
        // The length in seconds is frames divided by frame rate; for instance, 20800 frames at
        // 16000 frames a second is 1.3 s.
        val seconds = wav.frameLength / wav.format.frameRate
        assertTrue("recorded $seconds s", seconds >= 1.3 && seconds < 5)
        val call = createdAssets().single()
        assertTrue(call, call.contains("PROJECT_RECORDING") && call.contains("parentId=2"))
        // The file name is the first take's name from recording_name_format with 1, plus ".wav".
        assertTrue(call, call.contains(activity.getString(R.string.recording_name_format, 1) + ".wav"))
    }

    @Test
    fun aSecondTakeDrawsEachLevelOnce() {
        grantRecording()
        openProject()
        record(1300)
        tap(R.id.record_button_PD)
        idleFor(300)
        tap(R.id.record_button_PD)
        idleFor(300)
        // The visualizer's private amplitudes list is read through reflection.
        val levels = RedRecorderVisualizerView::class.java.getDeclaredField("amplitudes").apply { isAccessible = true }
            .get(activity.findViewById(R.id.recording_visualize_PD)) as List<*>
        // The recorder is polled every 30 ms; the take's levels are shown from 200 ms on.
        assertTrue("levels drawn: ${levels.size}", levels.size in 1..4)
    }

    @Test
    @Config(shadows = [ScoAudioManager::class])
    fun aHeadsetConnectingDuringATakeCarriesItUntilTheTakeEnds() {
        grantRecording()
        openProject()
        record(1300)
        // The broadcast carries no device extra; the action alone has to start the voice link.
        activity.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED))
        idle()
        val audio = activity.getSystemService(AudioManager::class.java)
        assertTrue(Shadow.extract<ScoAudioManager>(audio).scoStarted)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        tap(R.id.record_button_PD)
        // Stopping the take ends the voice link and puts the audio mode back to normal.
        assertFalse(Shadow.extract<ScoAudioManager>(audio).scoStarted)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }

    /** Keeps whether the Bluetooth voice link was started, which Robolectric's audio manager does not. */
    @Implements(AudioManager::class)
    class ScoAudioManager : ShadowAudioManager() {
        /**
         * Set and cleared only by the two overridden calls below.
         */
        var scoStarted = false

        @Implementation
        protected fun startBluetoothSco() {
            scoStarted = true
        }

        @Implementation
        protected fun stopBluetoothSco() {
            scoStarted = false
        }
    }

    @Test
    fun aTakeWithoutAProjectCreatesOnePastOneSecond() {
        grantRecording()
        openBlankStudio()
        // 1100 ms is just past the one-second minimum, so the take is kept and a project is made
        // for it.
        record(1100)
        waitFor { jsApp.getProjects().size == 2 }
        tap(R.id.record_button_PD)
        val call = createdAssets().single()
        // The take belongs to the newly created project 3, not to one the studio had before.
        assertTrue(call, call.contains("parentId=3"))
    }

    @Test
    fun aTakeShorterThanASecondIsRefused() {
        grantRecording()
        openProject()
        // 300 ms is under a second, so stopping the take brings up the duration error dialog.
        record(300)
        tap(R.id.record_button_PD)
        assertEquals(activity.getString(R.string.recording_error_duration_less_then_1sec),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
    }

    @Test
    fun withoutPermissionRecordingAsksAndStartsOnceGranted() {
        openProject()
        tap(R.id.vspwb_record_btn)
        // The request the record tap made, kept by the activity's shadow.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))
        // No take starts while the permission is still missing.
        assertEquals(View.GONE, recordIndicator())

        grantRecording()
        // From API 33 on write-storage is always denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) {
                if (request.requestedPermissions[it] == Manifest.permission.WRITE_EXTERNAL_STORAGE) PackageManager.PERMISSION_DENIED
                else PackageManager.PERMISSION_GRANTED
            })
        idleFor(300)
        assertEquals(View.VISIBLE, recordIndicator())
    }
}
