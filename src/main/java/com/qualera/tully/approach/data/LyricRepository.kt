/*
 * Keeps project lyrics in a local queue database and mirrors them to the server through apolloApi.
 * Reads use the dao first, looking up a positive id as a real project id and any other as a fake
 * id, and fall back to fetching the project from the server and storing it. Writes add a
 * VersionEntity row and then run a sync pass, which, one at a time under syncPass, either creates
 * the lyric on the server or sends unsynced versions as updates. Each version moves from NOT_SYNC
 * to IN_PROGRESS to SYNC, and syncLyrics trims old versions and sets stuck IN_PROGRESS rows back
 * to NOT_SYNC.
 */
package com.qualera.tully.approach.data

import android.content.Context
import android.util.Log

import com.qualera.tully.Utils.Utils
import com.qualera.tully.approach.database.dao.LyricsQueueDao
import com.qualera.tully.approach.database.model.LyricsEntity
import com.qualera.tully.approach.database.model.SyncStatus
import com.qualera.tully.approach.database.model.VersionEntity
import com.qualera.tully.approach.network.ApolloApi
import com.qualera.tully.approach.utils.projectToLyrics
import com.qualera.tully.approach.utils.toDaoVersionModel
import com.qualera.tully.approach.utils.toEntity
import com.qualera.tully.approach.utils.toIntSafely
import com.qualera.tully.approach.utils.toLyrics
import com.qualera.tully.redesign.Studio.Model.Lyrics

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * ctx is used only for the network check before a sync pass.
 */
class LyricRepository(private val apolloApi: ApolloApi, internal val dao: LyricsQueueDao,private val ctx:Context) : LyricSource{

    /**
     * Held only by updateWithApollo; the other dao writes in this class run without it.
     */
    private val syncPass = Mutex()

    override fun fetchToken() {
        apolloApi.fetchToken()
    }

    override fun fetchCatalogId() {
        apolloApi.fetchCatalogId()
    }

    override suspend fun getLyricByProjectId(projectId: Int): Lyrics? {


        /**
         * Serve from the local queue when present, otherwise fetch from the server.
         */
        val lyric =
        if (projectId<=0){
            // An id of zero or below is treated as a fake project id.
            dao.getLyricsByProjectFakeId(projectId)
        }else{
            dao.getLyricsByProjectId(projectId)
        }

        // Versions are looked up by the same number, whether it is a real or a fake id.
        val versions =
                if (lyric == null) null
                else dao.getVersions(projectId)

        // A cached lyric with no versions falls through to the server fetch below.
        if (lyric!=null && versions!=null && versions.isNotEmpty()) {
            val lyrics = lyric.toLyrics(versions.lastOrNull())
            // The sync pass runs before returning, so the caller also waits for its network calls.
            updateWithApollo(lyric, versions)
            return lyrics
        }

        var lyrics:Lyrics? = null
        // Fake ids never reach the server, so a fake id with no local versions returns null.
        if (projectId>0){
            try {
                // lyrics keeps the mapping from the last response without errors.
                apolloApi.getProject(projectId)?.collect {
                    Log.e(TAGG,"get project - $it")
                    if (!it.hasErrors()){
                        lyrics = it.data?.getProject?.projectToLyrics()
                        if (lyrics!=null){
                            // Both rows of the pair are stored as SYNC, so no later pass sends
                            // them back to the server.
                            val project = it.data?.getProject?.toDaoVersionModel(SyncStatus.SYNC)?: run {
                                Log.e(TAGG,"get project - non-error")
                                // Leaves only this emission; collection goes on with the next one.
                                return@collect
                            }
                            Log.e(TAGG,"save project - ${project.first}")
                            Log.e(TAGG,"save project - ${project.second}")
                            dao.insert(project.first)
                            dao.insert(project.second)
                            Log.e(TAGG,"get project - non-error")
                        }else{
                            Log.e(TAGG,"get project - non-error")
                        }
                    }
                }
            }catch (e:Exception){
                // Any failure in fetching or storing reaches the caller as a plain Exception with
                // no message or cause.
                throw Exception()
            }
        }


        return lyrics
    }

    override suspend fun getAllLyric(): List<LyricsEntity>? {
        return dao.getAllLyrics()
    }

    /**
     * Sends the given version directly, outside syncPass, and on success stores only the lyric row
     * as SYNC; the version row is not written.
     */
    override suspend fun updateLyrics(
            lyricsEntity: LyricsEntity,
            versionEntity: VersionEntity
    ) {
        apolloApi.updateLyric(lyricsEntity.lyricsId, lyricsEntity.toLyrics(versionEntity))?.collect {
            Log.e(TAGG,"update response - $it")
            Log.e(TAGG,"update response - ${versionEntity.dataHtml}")
            if (!it.hasErrors()){
                Log.e(TAGG,"update non-error")
                dao.insert(lyricsEntity.copy(syncStatus = SyncStatus.SYNC.code))
            }else{
                Log.e(TAGG,"update error - ${"$"+lyricsEntity}")
            }
        }
    }

    /**
     * Like the local branch of getLyricByProjectId, but a lyric with no versions is still
     * returned, and the server is never contacted.
     */
    override suspend fun getLyricFromDB(projectId: Int):Lyrics? {

        val lyric =
        if (projectId<=0){
            dao.getLyricsByProjectFakeId(projectId)
        }else{
            dao.getLyricsByProjectId(projectId)
        }

        val versions = if (lyric==null) null else dao.getVersions(projectId)

        if (lyric!=null) {
            return lyric.toLyrics(versions?.lastOrNull())
        }
        return null
    }

    override suspend fun createEntry(data: Lyrics) {
        Log.e(TAGG,"createEntity - ${data.projectId}")
        createEntryInDB(data)
        // The rows just stored are synced, so marking their version in progress updates that row
        // rather than queueing a copy of it after edits made meanwhile.
        val projectId = data.projectId.toIntSafely()
        // The same sign rule as the other lookups: positive means real id, otherwise fake id.
        val lyric = if (projectId > 0) dao.getLyricsByProjectId(projectId) else dao.getLyricsByProjectFakeId(projectId)
        lyric?.let { updateWithApollo(it, dao.getVersions(projectId)) }
    }

    override suspend fun createEntryInDB(data: Lyrics) {
        // Sets catalogId on the caller's Lyrics object before it is converted.
        data.catalogId = apolloApi.getSelectedCatalogId()
        val item = data.toEntity()
        Log.e(TAGG,"createEntryInDB - $item")
        // The lyric row is stored as SYNC and the version as NOT_SYNC, so a later pass takes the
        // create branch only through isWithFakeLyricId and otherwise sends the version as an
        // update.
        dao.insert(item.first.copy(syncStatus = SyncStatus.SYNC.code))
        dao.insert(item.second.copy(syncStatus = SyncStatus.NOT_SYNC.code))
    }

    override suspend fun updateQueueEntry(
            projectId: Int,
            data: String
    ) {
        val dbLyrics =
        if (projectId>0){
            dao.getLyricsByProjectId(projectId)
        }else{
            dao.getLyricsByProjectFakeId(projectId)
        }
        Log.e(TAGG,"addQueueEntry - $projectId")
        // With no local lyric, a new entry is made with an empty id and the text as its lyrics.
        if (dbLyrics==null){
            createEntry(Lyrics().also {
                it.id = ""
                it.lyrics = data
                it.projectId = projectId.toString()
            })
            return
        }
        // No syncStatus is passed, so the new version takes VersionEntity's default.
        dao.insert(
                VersionEntity(
                        id = 0,
                        dataHtml = data,
                        projectId = projectId,
                        updateDate = System.currentTimeMillis()
                )
        )
        val versions = dao.getVersions(projectId)
        updateWithApollo(dbLyrics, versions = versions)
    }

    /**
     * One sync pass at a time. A pass that waited for another reads the lyric again, so a lyric
     * that the pass before it has just created on the server is not created a second time.
     */
    private suspend fun updateWithApollo(model: LyricsEntity, versions: List<VersionEntity>?) = syncPass.withLock {
        // If the row is unchanged since the caller read it, the caller's versions are used;
        // otherwise the fresh row and its versions, read again, are sent.
        val stored = if (model.projectId > 0) dao.getLyricsByProjectId(model.projectId) else dao.getLyricsByProjectFakeId(model.projectFakeId)
        if (stored == null || stored == model) sendWithApollo(model, versions) else sendWithApollo(stored, dao.getVersions(stored.projectsId))
    }

    private suspend fun sendWithApollo(
            model: LyricsEntity,
            versions:List<VersionEntity>?
    ) {
        // When both ids are zero or below, nothing is sent; a lyric known only by a fake project
        // id of -5 with projectId 0 stops here.
        if (model.projectFakeId <=0 && model.projectId <=0) return

        kotlin.run {
            // The catalog id is written before the network check, so it is refreshed even when
            // offline.
            dao.updateCatalogIdInLyricsEntity(model.id.toInt(),apolloApi.getSelectedCatalogId())
        }

        try {
            // Offline, nothing changes, and the versions keep their status for a later pass.
            if (!Utils.isNetworkOnline(ctx)){
                return
            }

            if (model.syncStatus == SyncStatus.NOT_SYNC.code || model.isWithFakeLyricId){
                // Only the newest version is marked IN_PROGRESS and sent in the create.
                versions?.lastOrNull()?.let {
                    dao.insert(
                            it.copy(syncStatus = SyncStatus.IN_PROGRESS.code)
                    )
                }
                apolloApi.createLyric(model.toLyrics(versions?.lastOrNull()))?.collect { response ->
                    isInProgress = true
                    Log.e(TAGG,"create response - $response")
                    Log.e(TAGG,"create response - ${versions?.lastOrNull()?.dataHtml}")
                    if (!response.hasErrors()){
                        Log.e(TAGG,"create non-error - ${response.data?.createLyrics?.id}")
                        // On success the lyric row is replaced with one carrying the server id and
                        // SYNC, all of the project's versions are deleted, and only the newest is
                        // inserted again as SYNC.
                        dao.deleteModelByProjectId(model.projectsId)
                        dao.insert(model.copy(lyricId = response.data?.createLyrics?.id,syncStatus = SyncStatus.SYNC.code))
                        dao.deleteVersionsByProjectId(model.projectsId)
                        kotlin.run {
                            versions?.lastOrNull()?.let {
                                dao.insert(
                                        it.copy(syncStatus = SyncStatus.SYNC.code)
                                )
                            }
                        }
                        isInProgress = false
                    }else{
                        Log.e(TAGG,"create error - $model")
                        isInProgress = false
                    }
                }
            }else{
                // The update branch is skipped while a create response is being handled for a
                // lyric with a fake lyric id.
                if ((model.isWithFakeLyricId) && isInProgress){
                    return
                }

                versions?.let { list ->
                    list.takeLast(10).filter { it.syncStatus == SyncStatus.NOT_SYNC.code }.forEach {
                        dao.insert(
                                it.copy(syncStatus = SyncStatus.IN_PROGRESS.code)
                        )
                        apolloApi.updateLyric(model.lyricsId,model.toLyrics(it))?.collect { response ->
                            Log.e(TAGG,"update response - $response")
                            Log.e(TAGG,"update response - ${it.dataHtml}")
                            if (!response.hasErrors()){
                                Log.e(TAGG,"update non-error")
                                dao.insert(it.copy(syncStatus = SyncStatus.SYNC.code))
                            }else{
                                Log.e(TAGG,"update error - ${"$"+model}")
                            }
                        }
                    }
                }
                // Versions left IN_PROGRESS by an update that returned errors are set back to
                // NOT_SYNC here (by one that threw, in the catch below), so the next pass sends them
                // again before any newer version.
                syncLyrics(model.projectsId)
            }
        }catch (e:Exception){
            Log.e(TAGG,"error - $e")
            syncLyrics(model.projectsId)
        }

    }

    /**
     * Keeps at most ten versions per project. With 13 versions, dropLast(10) deletes the first 3,
     * and takeLast(10) then looks at the ten that are kept.
     */
    suspend fun syncLyrics(projectId:Int){
        // dropLast removes rows from the front of the list as dao.getVersions returns it, so which
        // rows are deleted depends on that order.
        dao.getVersions(projectId).also { versions ->
            versions.dropLast(10).forEach {
                dao.delete(it)
            }
            val remainingList = versions.takeLast(10)
            remainingList.filter { it.syncStatus == SyncStatus.IN_PROGRESS.code }.forEach {
                Log.e(TAGG,"sync lyric - ${it.id}")
                dao.insert(it.copy(syncStatus = SyncStatus.NOT_SYNC.code))
            }
        }
    }

    /**
     * The lyric and its versions are read before deleteProject removes them, then inserted again
     * under realId with projectFakeId cleared. No sync pass is started.
     */
    override suspend fun syncProjectFakeId(fakeId: Int, realId: Int) {
        val lyric = dao.getLyricsByProjectFakeId(fakeId)
        val versions = dao.getVersions(fakeId)
        deleteProject(fakeId)
        lyric?.let {
            dao.insert(it.copy(projectFakeId = 0, projectId =  realId))
        }
        versions.forEach {
            dao.insert(it.copy(projectId =  realId))
        }
        Log.e(TAGG,"updated project id - ${dao.getLyricsByProjectId(realId)}")
        Log.e(TAGG,"updated project id - ${dao.getVersions(realId)}")
    }

    /**
     * The lyric row is replaced with one carrying the real lyric id and no fake id, and then a
     * sync pass runs with the versions read beforehand.
     */
    override suspend fun syncLyricsFakeId(fakeId: Int, realId: Int) {
        val lyric = dao.getLyricsEntityByLyricFakeId(fakeId)
        lyric?.let {
            val versions = dao.getVersions(lyric.projectId)
            dao.deleteModelByProjectId(lyric.projectId)
            val updatedLyric = lyric.copy(lyricFakeId = 0, lyricId =  realId)
            dao.insert(lyric.copy(lyricFakeId = 0, lyricId =  realId))
            Log.e(TAGG,"updated lyrics id - ${updatedLyric}")
            Log.e(TAGG,"updated lyrics id - ${versions}")
            updateWithApollo(updatedLyric,versions)
        }
    }

    override suspend fun deleteProject(projectId: Int) {
        Log.e(TAGG,"delete lyrics id - $projectId")
        // Versions are deleted by the id as given; the lyric row is deleted by real or fake id
        // according to the sign, with zero counted as fake.
        dao.deleteVersionsByProjectId(projectId)
        if (projectId>0){
            dao.deleteModelByProjectId(projectId)
        }else{
            dao.deleteModelByProjectFakeId(projectId)
        }
    }

    override suspend fun deleteAllData() {
        Log.e(TAGG,"delete all data")
        // Version rows are cleared before the lyric rows.
        dao.deleteAllVersions()
        dao.deleteAllEntities()
    }

    /**
     * Returns "0" when no local lyric exists for the id.
     */
    override suspend fun fetchUpdatedId(projectId: Int): String {
        val lyricEntity = if (projectId<=0){
            dao.getLyricsByProjectFakeId(projectId)
        }else{
            dao.getLyricsByProjectId(projectId)
        }
        Log.e(TAGG,"fetchUpdatedId - $lyricEntity")
        if (lyricEntity!=null){
            return lyricEntity?.lyricsId.toString()
        }else{
            return "0"
        }
    }

    companion object{
        private const val TAGG = "REACT_UPDATE_LYRIC_REPO"
        /**
         * Held in the companion, so a create in progress in one repository instance also blocks
         * the update branch of another.
         */
        var isInProgress = false
    }

}
