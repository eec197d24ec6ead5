package com.qualera.tully.redesign.controller.studio

import android.os.Looper
import apiserver.ApiServer
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.qualera.tully.App
import com.qualera.tully.MainActivity
import com.qualera.tully.R
import com.qualera.tully.TestPromise
import com.qualera.tully.approach.network.ApolloManager
import com.qualera.tully.redesign.ui.fragment.studio.MainStudioFragment
import com.qualera.tully.redesign.ui.view.richTextView.RichEditText
import com.qualera.tully.redesign.ui.view.richTextView.RichWebView
import com.reactlibrary.DriveModule
import jsapp.JsAppStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.URLEncoder

/** The main studio's lyrics and project jobs, opened as the JS app opens it through DriveBridge. */
@RunWith(RobolectricTestRunner::class)
class MainStudioTest {
    private lateinit var server: ApiServer
    private lateinit var activityController: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var bridge: DriveModule
    private lateinit var jsApp: JsAppStandIn

    @Before
    fun start() {
        server = ApiServer.start("token")
        ApolloManager.serverUrl = server.graphqlUrl()
        activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = activityController.get()
        val reactContext = App.getInstance().getCurrentReactContext()!!
        bridge = reactContext.catalystInstance.getNativeModule(DriveModule::class.java)
        jsApp = JsAppStandIn.install(reactContext)
        jsApp.seed("{'projects': [{'id': 2, 'title': 'Empty'}], 'accessToken': 'token', 'catalogId': 7}")
    }

    @After
    fun stop() {
        activityController.pause().stop().destroy()
        server.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun editor(): RichEditText = activity.findViewById(R.id.fsm_rich_edit_text)

    private fun studio() = activity.supportFragmentManager.findFragmentById(R.id.main_container) as MainStudioFragment

    /** The page loaded; lyrics typed into it arrive as its callback does (Robolectric runs no JavaScript). */
    private fun showStudio(promise: TestPromise) {
        idle()
        assertTrue(promise.error, promise.resolved)
        val web = editor().getmEditor()
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        idle()
    }

    private fun type(html: String) {
        val page = shadowOf(editor().getmEditor()).getJavascriptInterface("JSInterface") as RichWebView.EditorJavaScriptInterface
        page.callback(URLEncoder.encode("~!~!~!~!~!~!~!~!~!~!~!~!$html", "UTF-8").replace("+", "%20"))
        idle()
    }

    private fun openProject() {
        val project = WritableNativeMap()
        project.putInt("id", 2)
        project.putString("title", "Empty")
        project.putArray("assets", WritableNativeArray())
        val promise = TestPromise()
        bridge.openProject(project, promise)
        showStudio(promise)
    }


    private fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 100) {
            if (condition()) return
            Thread.sleep(50)
            idle()
        }
        assertTrue("timed out", condition())
    }

    @Test
    fun typingInABlankStudioCreatesTheProjectThroughTheJsSide() {
        val promise = TestPromise()
        bridge.createProject(promise)
        showStudio(promise)
        type("<p>First line</p>")
        waitFor { jsApp.getProjects().size == 2 }
        assertTrue(jsApp.receivedCalls.toString(), jsApp.receivedCalls.any { it.startsWith("createProject ") })
    }

    @Test
    fun renameUpdatesTheProjectOnTheJsSide() {
        openProject()
        studio().controller.projectRename("Night song")
        idle()
        assertTrue(jsApp.receivedCalls.toString(), jsApp.receivedCalls.any { it.startsWith("updateProject ") })
        assertEquals("Night song", jsApp.getProjects()[0]["title"])
    }

    @Test
    fun lyricsFromTheJsAppReplaceTheEditorsLyrics() {
        openProject()
        type("<p>old</p>")
        bridge.updateOpenedProjectLyrics("<p>From JS</p>")
        idle()
        assertEquals("<p>From JS</p>", editor().html)
    }
}
