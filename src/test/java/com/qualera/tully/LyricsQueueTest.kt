/*
 * Exercises the lyrics queue against a local GraphQL server started for each test. LyricSource
 * keeps lyrics and their versions in the Room tables reached through LyricsQueueDao and sends them
 * through ApolloApi. DriveModule supplies the access token, catalog id, login, logout and the real
 * ids that replace fake ones. LyricSource, ApolloApi and the DAO are taken from the app's Koin
 * container after MainActivity is set up, so the tests act on the instances the app uses. Tests go
 * offline, use a refused token or start rows under negative ids to see when queued versions are
 * sent, kept pending or moved.
 */
package com.qualera.tully

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import apiserver.ApiServer
import com.qualera.tully.approach.data.LyricSource
import com.qualera.tully.approach.database.dao.LyricsQueueDao
import com.qualera.tully.approach.database.model.SyncStatus
import com.qualera.tully.approach.network.ApolloApi
import com.qualera.tully.approach.network.ApolloManager
import com.qualera.tully.redesign.Studio.Model.Lyrics
import com.facebook.react.bridge.WritableNativeMap
import com.reactlibrary.DriveModule
import jsapp.JsAppStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** The lyrics offline queue (Room) synced to the GraphQL API through Apollo, with the app started. */
@RunWith(RobolectricTestRunner::class)
class LyricsQueueTest {
    private lateinit var server: ApiServer
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var bridge: DriveModule
    private lateinit var jsApp: JsAppStandIn
    private lateinit var lyricSource: LyricSource
    private lateinit var apolloApi: ApolloApi
    private lateinit var dao: LyricsQueueDao
    private lateinit var connectivity: ConnectivityManager
    /**
     * The network active at start, kept so that setOnline(true) can put it back.
     */
    private var network: NetworkInfo? = null

    @Before
    fun start() {
        // The server accepts TOKEN; the "expired" token used below is refused.
        server = ApiServer.start(TOKEN)
        server.addProject(7, "Song")
        // The GraphQL client is pointed at the test server before the activity brings the app up.
        ApolloManager.serverUrl = server.graphqlUrl()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val context = App.getInstance().getCurrentReactContext()!!
        bridge = context.catalystInstance.getNativeModule(DriveModule::class.java)
        // Installs the object that answers for the JS side; login() reads the token and catalog id
        // from it.
        jsApp = JsAppStandIn.install(context)
        lyricSource = GlobalContext.get().get()
        apolloApi = GlobalContext.get().get()
        dao = GlobalContext.get().get()
        connectivity = App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        network = connectivity.activeNetworkInfo
    }

    @After
    fun stop() {
        controller.pause().stop().destroy()
        server.stop()
    }

    @Test
    fun accessTokenAndCatalogIdReachTheGraphQLClient() {
        // A catalog id of -1 reads back as 0, and without a token the project query gives null.
        bridge.setSelectedCatalogId(-1)
        assertEquals(0, apolloApi.getSelectedCatalogId())
        assertNull(apolloApi.getProject(7))

        bridge.setAccessToken(TOKEN)
        bridge.setSelectedCatalogId(3)
        assertEquals(3, apolloApi.getSelectedCatalogId())
        // getProject returns a flow; first() takes its first response, whose data carries the
        // project added in start().
        val project = runBlocking { apolloApi.getProject(7)!!.first() }
        assertEquals("Song", project.data!!.getProject!!.title)
        // No log message may contain the token text.
        assertTrue("the token stays out of the log", ShadowLog.getLogs().none { TOKEN in it.msg })
    }

    @Test
    fun loginAsksTheJsSideForTheTokenAndLogoutEmptiesTheQueue() {
        jsApp.setAccessToken(TOKEN)
        jsApp.setCatalogId(3)
        // login() takes the token and catalog id from the JS side, so no setter is called here.
        bridge.login()
        assertEquals(3, apolloApi.getSelectedCatalogId())
        assertNotNull(runBlocking { apolloApi.getProject(7)!!.first().data!!.getProject })

        runBlocking { lyricSource.createEntry(lyrics("7", "<p>one</p>")) }
        bridge.logout()
        // The tables are polled rather than checked once, which allows the clearing to finish
        // after logout() returns.
        waitFor { runBlocking { dao.getAllLyrics().isEmpty() && dao.getVersions(7).isEmpty() } }
    }

    @Test
    fun createdLyricsAreSentAndTakeTheServerId() {
        signIn()
        runBlocking { lyricSource.createEntry(lyrics("7", "<p>one</p>")) }

        // single() fails unless exactly one lyrics record reached the server; that record holds
        // the content and the selected catalog id, 3.
        val sent = server.lyrics.single()
        assertEquals("<p>one</p>", sent["content"])
        assertEquals(3, sent["catalog_id"])
        val row = runBlocking { dao.getLyricsByProjectId(7)!! }
        // The local row takes the server-assigned id and is marked synced, and fetchUpdatedId
        // returns that id as a string.
        assertEquals(sent["id"], row.lyricId)
        assertEquals(SyncStatus.SYNC.code, row.syncStatus)
        assertEquals(listOf(SyncStatus.SYNC.code), runBlocking { dao.getVersions(7) }.map { it.syncStatus })
        assertEquals(sent["id"].toString(), runBlocking { lyricSource.fetchUpdatedId(7) })
    }

    @Test
    fun editsMadeOfflineAreSentWithTheNextEditOnline() {
        signIn()
        runBlocking { lyricSource.createEntry(lyrics("7", "<p>one</p>")) }

        setOnline(false)
        // Offline, the edit is stored as a new unsynced version and the server keeps the first
        // text.
        runBlocking { lyricSource.updateQueueEntry(7, "<p>two</p>") }
        assertEquals("<p>one</p>", server.lyrics.single()["content"])
        assertEquals(SyncStatus.NOT_SYNC.code, runBlocking { dao.getVersions(7) }.last().syncStatus)

        setOnline(true)
        runBlocking { lyricSource.updateQueueEntry(7, "<p>three</p>") }
        // Back online, the next edit sends the newest text to the same single server record and
        // marks every stored version synced, the offline one included.
        assertEquals("<p>three</p>", server.lyrics.single()["content"])
        assertTrue(runBlocking { dao.getVersions(7) }.all { it.syncStatus == SyncStatus.SYNC.code })
    }

    @Test
    fun theNewestOfElevenStoredVersionsIsSent() {
        signIn()
        runBlocking {
            lyricSource.createEntry(lyrics("7", "<p>0</p>"))
            for (i in 1..10) lyricSource.updateQueueEntry(7, "<p>$i</p>")
        }
        // One create and ten updates give eleven versions; the server ends with the last text,
        // still in one record.
        assertEquals("<p>10</p>", server.lyrics.single()["content"])
    }

    @Test
    fun lyricsLoadFromTheServerThenFromTheLocalQueue() {
        signIn()
        // Lyrics placed on the server for project 7 in catalog 3 are fetched and stored as a
        // synced row.
        server.addLyrics(7, 3, "<p>server</p>")
        assertEquals("<p>server</p>", runBlocking { lyricSource.getLyricByProjectId(7) }!!.lyrics)
        assertEquals(SyncStatus.SYNC.code, runBlocking { dao.getLyricsByProjectId(7)!! }.syncStatus)

        setOnline(false)
        runBlocking { lyricSource.updateQueueEntry(7, "<p>local</p>") }
        assertEquals("<p>local</p>", runBlocking { lyricSource.getLyricFromDB(7) }!!.lyrics)

        setOnline(true)
        // Once online, the unsynced local edit wins over the server copy: it is returned by the
        // load and sent up.
        assertEquals("<p>local</p>", runBlocking { lyricSource.getLyricByProjectId(7) }!!.lyrics)
        assertEquals("<p>local</p>", server.lyrics.single()["content"])
    }

    @Test
    fun fakeIdsFromDriveBridgeMoveTheQueuedRowsToTheRealIds() {
        signIn()
        // Under the fake project id -2, nothing is sent.
        runBlocking { lyricSource.createEntry(lyrics("-2", "<p>draft</p>")) }
        assertTrue(server.lyrics.isEmpty())
        // The real project id arrives later as a map. The rows move to project 7 only after the
        // call returns, so the test polls; afterwards nothing is left under -2.
        bridge.updateProjectWithFakeId(-2, map("id" to 7, "title" to "Song"))
        waitFor { runBlocking { dao.getLyricsByProjectId(7) != null && dao.getVersions(7).size == 1 } }
        assertNull(runBlocking { dao.getLyricsByProjectFakeId(-2) })

        server.addProject(8, "B")
        val serverId = server.addLyrics(8, 3, "<p>b</p>")
        // A row under fake lyrics id -5 is written only to the database. updateLyricsWithFakeId
        // swaps in the server's id, after which the queued local text replaces the server's text.
        runBlocking { lyricSource.createEntryInDB(lyrics("8", "<p>b2</p>").apply { id = "-5" }) }
        bridge.updateLyricsWithFakeId(-5, map("id" to serverId, "projectId" to 8, "content" to "<p>b</p>"))
        waitFor { runBlocking { dao.getVersions(8).all { it.syncStatus == SyncStatus.SYNC.code } } }
        assertEquals(serverId, runBlocking { dao.getLyricsByProjectId(8)!! }.lyricId)
        assertEquals("<p>b2</p>", server.lyrics.last()["content"])
    }

    @Test
    fun aCreateTheServerRefusedIsRetriedByTheNextEdit() {
        bridge.setAccessToken("expired")
        bridge.setSelectedCatalogId(3)
        // With the refused token, the create stores the row but gets no server id.
        runBlocking { lyricSource.createEntry(lyrics("7", "<p>one</p>")) }
        assertTrue(server.lyrics.isEmpty())
        assertNull(runBlocking { dao.getLyricsByProjectId(7)!! }.lyricId)

        bridge.setAccessToken(TOKEN)
        // The next edit with a valid token sends a create carrying the newest text, and the row
        // takes the new id.
        runBlocking { lyricSource.updateQueueEntry(7, "<p>two</p>") }
        val sent = server.lyrics.single()
        assertEquals("<p>two</p>", sent["content"])
        assertEquals(sent["id"], runBlocking { dao.getLyricsByProjectId(7)!! }.lyricId)
    }

    @Test
    fun anUpdateTheServerRejectsStaysPending() {
        signIn()
        runBlocking {
            // The row claims an id the server does not hold, so the update is rejected and every
            // version stays unsynced.
            lyricSource.createEntryInDB(lyrics("7", "<p>one</p>").apply { id = "999" })
            lyricSource.updateQueueEntry(7, "<p>two</p>")
        }
        assertTrue(server.lyrics.isEmpty())
        assertTrue(runBlocking { dao.getVersions(7) }.all { it.syncStatus == SyncStatus.NOT_SYNC.code })
    }

    @Test
    fun anUpdateRefusedBy401IsSentAgainBeforeTheNewerEditSoTheNewestTextWins() {
        signIn()
        runBlocking { lyricSource.createEntry(lyrics("7", "<p>A</p>")) }
        bridge.setAccessToken("expired")
        // B is refused here, and C with a valid token must end as the text both loaded and held in
        // the one server record.
        runBlocking { lyricSource.updateQueueEntry(7, "<p>B</p>") }
        bridge.setAccessToken(TOKEN)
        runBlocking { lyricSource.updateQueueEntry(7, "<p>C</p>") }
        assertEquals("<p>C</p>", runBlocking { lyricSource.getLyricByProjectId(7) }!!.lyrics)
        assertEquals("<p>C</p>", server.lyrics.single()["content"])
    }

    @Test
    fun loadingWhatNeitherSideHoldsGivesNothing() {
        // With no token, a lyric neither side holds gives null. After signing in, an unknown
        // project and a negative id also give null and store nothing, but a refused token makes
        // the load throw.
        assertNull(runBlocking { lyricSource.getLyricByProjectId(7) })
        signIn()
        assertNull(runBlocking { lyricSource.getLyricByProjectId(99) })
        assertNull(runBlocking { lyricSource.getLyricByProjectId(-4) })
        assertTrue(runBlocking { dao.getAllLyrics() }.isEmpty())

        bridge.setAccessToken("expired")
        assertThrows(Exception::class.java) { runBlocking { lyricSource.getLyricByProjectId(7) } }
    }

    private fun signIn() {
        bridge.setAccessToken(TOKEN)
        bridge.setSelectedCatalogId(3)
    }

    private fun lyrics(projectId: String, html: String) = Lyrics().apply {
        id = ""
        lyrics = html
        this.projectId = projectId
    }

    private fun map(vararg entries: Pair<String, Any>) = WritableNativeMap().apply {
        // Int values go in as ints; any other value goes in as its string form.
        entries.forEach { (key, value) -> if (value is Int) putInt(key, value) else putString(key, value.toString()) }
    }

    /**
     * Offline means a null active network; online restores the network captured in start(), which
     * is itself null if none was active then.
     */
    private fun setOnline(online: Boolean) = shadowOf(connectivity).setActiveNetworkInfo(if (online) network else null)

    private fun waitFor(condition: () -> Boolean) {
        // Waits in real time, polling every 20 ms for up to five seconds, and fails with "timed
        // out" if the condition never holds; nothing here idles the main looper.
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    companion object {
        private const val TOKEN = "token-1"
    }
}
