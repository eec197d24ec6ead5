/*
 * Keeps the state of a studio screen for one project as LiveData: the project paired with a
 * pending CreateAction, its recordings and mix count, lyrics, and wave data read from Realm.
 * Requests go out through ReactJSHelper. The StudioCallbacks and AssetsCallbacks methods,
 * registered with DriveModule in init and removed in onCleared, take incoming models, convert them
 * with Conversion and post them. Wave data comes from asynchronous Realm queries whose change
 * listeners publish the loaded row, and the single object held in realmObject is what later
 * cleanup detaches or deletes. Lyric loading, lyric writes and id swaps run on Dispatchers.IO
 * through helpers inherited from BaseStudioViewModel.
 */
package com.qualera.tully.redesign.viewmodel.studio

import android.content.Context
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.reactlibrary.DriveModule
import com.reactlibrary.interfaces.AssetsCallbacks
import com.reactlibrary.interfaces.StudioCallbacks
import com.reactlibrary.model.Asset
import com.reactlibrary.model.NewProject
import com.qualera.tully.FirebaseDataModels.BeatAudio
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.FirebaseDataModels.ProjectBeat
import com.qualera.tully.FirebaseDataModels.Recording
import com.qualera.tully.RealmModels.BeatWaveData
import com.qualera.tully.RealmModels.ProjectBeatWaveData
import com.qualera.tully.RealmModels.RecordingWaveData
import com.qualera.tully.Utils.NetworkStatus
import com.qualera.tully.Utils.NetworkStatusHelper
import com.qualera.tully.Utils.ReactJSHelper
import com.qualera.tully.Utils.UserIdUtils
import com.qualera.tully.approach.data.LyricSource
import com.qualera.tully.approach.utils.toIntSafely
import com.qualera.tully.redesign.Studio.Model.Lyrics
import com.qualera.tully.redesign.controller.studio.players.CreateAction
import com.qualera.tully.redesign.conversion.Conversion
import com.qualera.tully.redesign.model.asset.AssetType

import io.realm.ObjectChangeSet
import io.realm.Realm
import io.realm.RealmObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainStudioViewModel(val lyricSource: LyricSource, private val appContext: Context, private val networkStatusHelper: NetworkStatusHelper) : BaseStudioViewModel(),
    StudioCallbacks, AssetsCallbacks {

    var isLyricsLoaded = false
    /**
     * Holds the wave object from the latest query of any of the four wave loaders; each load
     * replaces it, so removeBeatWaves and onCleared act only on the last one.
     */
    private var realmObject: RealmObject? = null
    val lyricIdLiveData = MutableLiveData<String>()
    /**
     * Last beat taken from a key/bpm update or a PROJECT_BEAT asset in updateAssets;
     * updateProjectWithFakeId copies it onto the project that replaces the old one.
     */
    private var projectBeat: ProjectBeat? = null
    /**
     * Turns true when a fetched beat or project beat has no valid row or no waves, in place of
     * publishing wave data.
     */
    val canAnalizeWaves = MutableLiveData<Boolean>(false)

    /**
     * The same LiveData object the helper returns, so its values follow registerNetworkCallback
     * and unregisterNetworkCallback below, which callers pair.
     */
    val isNetworkAvailable: MutableLiveData<NetworkStatus> = networkStatusHelper.getConnectionStatus()
    companion object {
        private const val TAGG = "REACT_UPDATE_VM"
    }

    /**
     * Registers this instance with DriveModule before the token and catalog requests, so callbacks
     * can reach it; onCleared removes both registrations.
     */
    init {
        DriveModule.setStudioCallback(this)
        DriveModule.setAssetsCallback(this)
        lyricSource.fetchToken()
        lyricSource.fetchCatalogId()
    }

    fun registerNetworkCallback() {
        networkStatusHelper.registerNetworkCallback()
    }

    fun unregisterNetworkCallback() {
        networkStatusHelper.unregisterNetworkCallback()
    }

    /**
     * Set back to false when a PROJECT_LYRICS asset arrives through updateAssets or
     * updateProjectAssets; nothing in this class sets it true.
     */
    val isLyricCreationInProgressLiveData = MutableLiveData(false)

    /*
    Handle keyboard showing and hiding
    */
    private val _innerKeyboardLiveData = MutableLiveData<Boolean>()
    val keyboardLiveData: LiveData<Boolean> = _innerKeyboardLiveData

    fun updateKeyboardEvent(isShown: Boolean) {
        _innerKeyboardLiveData.value = isShown
    }

    /*
    Local lyrics data
    */
    private val _innerLocalLyricsData = MutableLiveData<String>()
    val localLyricsLiveData: LiveData<String> = _innerLocalLyricsData

    fun updateLocalLyricsData(lyrics: String) {
        _innerLocalLyricsData.value = lyrics
    }


    /*
    Create project - observe project
    */
    private var nextAction: CreateAction = CreateAction.NOTHING

    /**
     * The project with the action to run after it loads. Several callbacks read value back and
     * change the Project in place before posting it again; postValue updates value only once the
     * main thread runs it, so a read right after a post still sees the earlier pair.
     */
    val projectLiveData = MutableLiveData<Pair<Project, CreateAction>>()
    var liveLyrics = MutableLiveData<Lyrics>()

    var isLyricsNullLive = MutableLiveData<Boolean>()

    private val _innerProjectMixCount = MutableLiveData<Int>()
    val projectMixCount: LiveData<Int> = _innerProjectMixCount

    private val _innerRhymeLiveData = MutableLiveData<Boolean>()
    val rhymeLiveData: LiveData<Boolean> = _innerRhymeLiveData

    private val _innerProjectBeatWavesLiveData = MutableLiveData<ProjectBeatWaveData>()
    val projectBeatWavesLiveData: LiveData<ProjectBeatWaveData> = _innerProjectBeatWavesLiveData

    private val _innerRecordingWavesLiveData = MutableLiveData<RecordingWaveData>()
    val recordingWavesLiveData: LiveData<RecordingWaveData> = _innerRecordingWavesLiveData

    private val _innerBeatWaveLiveData = MutableLiveData<BeatWaveData>()
    val beatWaveLiveData: LiveData<BeatWaveData> = _innerBeatWaveLiveData

    private val _innerRemoveBeatWaveDataLiveData = MutableLiveData<Boolean>()
    val removeBeatWaveDataLiveData: LiveData<Boolean> = _innerRemoveBeatWaveDataLiveData

    /**
     * Opened on first use and closed in onCleared; the async queries below need the thread that
     * uses it to have a Looper, which the main thread has.
     */
    private val realm: Realm by lazy { Realm.getDefaultInstance() }

    fun handleRhymeEvent() {
        _innerRhymeLiveData.value = true
    }

    /**
     * Ends the listener of the earlier object, then queries ProjectBeatWaveData when the recording
     * is a ProjectBeat and RecordingWaveData otherwise; findFirstAsync returns at once and the
     * listener publishes the row when it loads or changes.
     */
    fun loadRecordingWave(recording: Recording?) {
        try {
            // The object loaded before loses its listener, so its late result can't overwrite
            // the waves of this one.
            realmObject?.removeAllChangeListeners()
            if (recording is ProjectBeat) {
                val project = projectLiveData.value?.first
                if (project != null && project.beat != null) {
                    // Only a project beat of the project currently loaded has its key and bpm
                    // copied onto the project.
                    if (project.id == recording.projectId) {
                        updateProjectBeatKeyBpm(recording.key, recording.bpm)
                    }
                }
                // The key is "<legacyUserId>_<tid>". Each load replaces realmObject.
                val data = realm.where(ProjectBeatWaveData::class.java).equalTo("id", "${UserIdUtils.getLegacyId()}_${recording.tid}").findFirstAsync()
                realmObject = data
                data.addChangeListener { obj: ProjectBeatWaveData, _: ObjectChangeSet? ->
                    _innerProjectBeatWavesLiveData.setValue(obj)
                }
            } else {
                // With a null recording the template yields the text "null" after the underscore,
                // so the query looks for that literal id.
                val data = realm.where(RecordingWaveData::class.java).equalTo("id", "${UserIdUtils.getLegacyId()}_${recording?.tid}").findFirstAsync()
                realmObject = data
                data.addChangeListener { obj: RecordingWaveData, _: ObjectChangeSet? ->
                    _innerRecordingWavesLiveData.postValue(obj)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Changes the loaded project's beat in place, keeps it in projectBeat and reposts the project
     * with NOTHING so no pending action runs twice; does nothing when no project or no beat is
     * loaded.
     */
    private fun updateProjectBeatKeyBpm(key: String?, bpm: Float) {
        val project = projectLiveData.value?.first
        if (project != null && project.beat != null) {
            project.beat?.key = key
            project.beat?.bpm = bpm
            projectBeat = project.beat
            projectLiveData.postValue(Pair(project, CreateAction.NOTHING))
        }
    }

    /**
     * Unlike loadBeatWave, the listener checks the row before publishing. The earlier object keeps
     * its listeners here, since only realmObject is replaced.
     */
    fun fetchBeatAudioWave(beatAudio: BeatAudio) {
        Log.e("ANALIZER_ISSUE", "fetch beat")
        try {
            val data = realm.where(BeatWaveData::class.java).equalTo("id", "${UserIdUtils.getLegacyId()}_${beatAudio.filename}").findFirstAsync()
            realmObject = data
            data.addChangeListener { obj: BeatWaveData, _: ObjectChangeSet? ->
                if (obj.isValid && obj.waves != null) {
                    _innerBeatWaveLiveData.setValue(obj)
                    Log.e("ANALIZER_ISSUE", "fetched beat - $obj")
                } else {
                    Log.e("ANALIZER_ISSUE", "non fetched beat - $obj")
                    canAnalizeWaves.postValue(true)
                }
            }
        } catch (e: Exception) {
            Log.e("ANALIZER_ISSUE", "error - ${e}")
            e.printStackTrace()
        }
    }

    /**
     * Same flow as fetchBeatAudioWave, keyed by the project beat's tid and publishing to
     * projectBeatWavesLiveData.
     */
    fun fetchProjectBeatWave(beatAudio: ProjectBeat) {
        Log.e("ANALIZER_ISSUE", "fetch audio")
        try {
            val data = realm.where(ProjectBeatWaveData::class.java).equalTo("id", "${UserIdUtils.getLegacyId()}_${beatAudio.tid}").findFirstAsync()
            realmObject = data
            data.addChangeListener { obj: ProjectBeatWaveData, _: ObjectChangeSet? ->
                if (obj.isValid && obj.waves != null) {
                    _innerProjectBeatWavesLiveData.setValue(obj)
                    Log.e("ANALIZER_ISSUE", "fetched audio - $obj")
                } else {
                    Log.e("ANALIZER_ISSUE", "non fetched audio - $obj")
                    canAnalizeWaves.postValue(true)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Publishes every loaded or changed row with no check on validity or waves; a null beatAudio
     * gives the literal suffix "null".
     */
    fun loadBeatWave(beatAudio: BeatAudio?) {
        try {
            val data = realm.where(BeatWaveData::class.java).equalTo("id", "${UserIdUtils.getLegacyId()}_${beatAudio?.filename}").findFirstAsync()
            realmObject = data
            data.addChangeListener { obj: BeatWaveData, _: ObjectChangeSet? ->
                _innerBeatWaveLiveData.value = obj
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Works on whichever wave object was loaded last, beat or recording. Its listeners are removed
     * first so the delete does not publish the deleted object, and the row is deleted only while
     * the object is still valid.
     */
    fun removeBeatWaves() {
        realmObject?.let {
            it.removeAllChangeListeners()
            if (it.isValid) {
                viewModelScope.launch {
                    try {
                        // The realm instance and the captured object are used on the main thread,
                        // the thread the query that produced them ran on.
                        realm.executeTransaction { _ ->
                            it.deleteFromRealm()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        // Called on the main thread, the delete above has already run when this is set.
        _innerRemoveBeatWaveDataLiveData.value = true
    }


    /**
     * Sets projectInProgress before sending the request; setNewProject clears it.
     */
    fun createProject(name: String) {
        projectInProgress.postValue(true)
        ReactJSHelper().createProject(name)
    }

    fun createProjectWithBeat(name: String, beatAudio: BeatAudio) {
        projectInProgress.postValue(true)
        ReactJSHelper().createProjectWithBeat(name, beatAudio)
    }

    /**
     * Stores the action for the next project reply; onProject, setNewProject and
     * updateProjectWithFakeId pair it with the project and then reset it to NOTHING. For example
     * observeProject("7", A) makes the next reply post (project, A) and later replies post
     * NOTHING.
     */
    fun observeProject(projectId: String, nextAction: CreateAction = CreateAction.NOTHING) {
        this.nextAction = nextAction
        ReactJSHelper().getProject(projectId)
    }

    fun updateProject(pro: Project) {
        Log.e(TAGG, "updateProject - ${pro.id}")
    }

    /**
     * A null project does nothing. Loading runs on Dispatchers.IO; both the error callback handed
     * to launchLoadLyrics and any exception thrown out of it end with isLyricsNullLive posted
     * true.
     */
    fun loadLyrics(project: Project?, isInternetAvailable: Boolean) {
        Log.e(TAGG, "open project - ${project?.id}")
        project?.let {
            val onLoadError: (Throwable) -> Unit = { e ->
                Log.e(TAGG, "error message - @${e.message}")
                isLyricsNullLive.postValue(true)
            }
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    launchLoadLyrics(onLoadError, null, isInternetAvailable, project)
                } catch (e: Throwable) {
                    onLoadError(e)
                }
            }
        }
    }

    /**
     * Unlike observeRecordings, this asks again on every call.
     */
    fun loadAssets(project: Project?) {
        project?.let {
            ReactJSHelper().getProjectAssets(project.id, true)
        }
    }

    /**
     * Holds only non-mix recordings; mixes are counted into projectMixCount.
     */
    private val _innerRecordingsLiveData = LatestValueLiveData<List<Recording>>()
    val recordingsLiveData: LiveData<List<Recording>>
        get() = _innerRecordingsLiveData

    /**
     * Converts the model, posts it with the pending action, and clears the action so it is
     * delivered once.
     */
    override fun onProject(projectModel: NewProject?) {
        Log.e(TAGG, "onProject - projectId ${projectModel?.id}")
        val pr = Conversion.getProjectFromModel(projectModel)
        projectLiveData.postValue(Pair(pr, nextAction))
        if (nextAction != CreateAction.NOTHING) {
            nextAction = CreateAction.NOTHING
        }
    }

    override fun onProjectList(projectList: ArrayList<NewProject>?) {
    }

    /**
     * Project whose recordings were last requested by observeRecordings.
     */
    private var recordingsProjectId: String? = null

    /** The project's recordings come from the JS side (getProjectAssets), asked once for each project. */
    fun observeRecordings(projectId: String) {
        // Repeating the same id sends no request; a different id replaces it, so going back to an
        // earlier project asks again.
        if (projectId != recordingsProjectId) {
            recordingsProjectId = projectId
            ReactJSHelper().getProjectAssets(projectId, true)
        }
    }

    /**
     * Null or empty lists post nothing, so the earlier recordings stay. Otherwise every asset is
     * converted and split: for 5 assets of which 2 are mixes, projectMixCount gets 2 and
     * recordingsLiveData a list of 3.
     */
    override fun onRecordingList(recordingList: ArrayList<Asset>?) {
        if (recordingList != null) {
            if (recordingList.isNotEmpty()) {
                val recordings = arrayListOf<Recording>()
                recordingList.forEach {
                    val recording = Conversion.getRecordingFromModel(it)
                    recordings.add(recording)
                }
                _innerProjectMixCount.postValue(recordings.filter { it.isIs_mix }.size)
                _innerRecordingsLiveData.postValue(recordings.filter { !it.isIs_mix })
            }
        }
    }

    override fun onBeatList(beatList: ArrayList<Asset>?) {
    }

    override fun onLyricsList(lyricModelArrayList: ArrayList<Asset>?) {
    }

    /**
     * Appends to the list as last read through value, without checking for an id already present.
     */
    fun addRecordingManually(recording: Recording) {
        val recs = _innerRecordingsLiveData.value?.toMutableList() ?: mutableListOf()
        recs.add(recording)
        _innerRecordingsLiveData.postValue(recs)
    }

    /** Asks the JS side to delete the recording's asset and hands its id on. */
    fun removeRecording(recording: Recording?, onRemoved: (String?) -> Unit) {
        // onRemoved runs at once with the id, before any reply to the delete request, and also
        // when the recording or its id is null.
        recording?.id?.let { ReactJSHelper().deleteAsset(it) }
        onRemoved(recording?.id)
    }

    /**
     * Returns the first recording in list order whose id differs; null when the list is unset,
     * empty, or holds only recordings with the current id.
     */
    fun getFirstRecordingExceptCurrent(currentRecording: Recording): Recording? {
        val recsValue = recordingsLiveData.value
        if (recsValue != null) {
            for (recording in recsValue) {
                if (recording.id != currentRecording.id) {
                    return recording
                }
            }
        }
        return null
    }

    /*
    * cleanup data
    * */
    override fun onCleared() {
        // Detaches the last wave object before closing the realm it came from, then drops the
        // DriveModule registrations made in init. If no query ran, reading realm here opens the
        // instance just to close it.
        super.onCleared()
        realmObject?.removeAllChangeListeners()
        realm.close()
        DriveModule.removeCallBack(this)
        DriveModule.removeAssetCallBack(this)
    }

    /**
     * Hands the lyrics to the inherited createLyrics on Dispatchers.IO, with null for its other
     * two arguments.
     */
    fun createLyrics(data: Lyrics) {
        viewModelScope.launch(Dispatchers.IO) {
            createLyrics(data, null, null)
        }
    }

    override fun onReceiveAccessToken(accessToken: String?) {
    }

    override fun onReceiveSelectedCatalogId(catalogId: Int?) {
    }

    /**
     * Ends the projectInProgress state set by createProject and clears projectUpdatedWithFakeID
     * before posting the project with the pending action, which is then reset.
     */
    override fun setNewProject(newProject: NewProject?) {
        projectInProgress.postValue(false)
        val project = Conversion.getProjectFromModel(newProject)
        project.projectUpdatedWithFakeID = false
        Log.e(TAGG, "setNewProject - projectId ${project?.id}")
        projectLiveData.postValue(Pair(project, nextAction))
        if (nextAction != CreateAction.NOTHING) {
            nextAction = CreateAction.NOTHING
        }
    }

    /**
     * Changes the loaded project in place instead of replacing it: a non-null nameindex is copied
     * over and posted; otherwise only a changed project_name is copied and posted. When neither
     * applies nothing is posted. The pending action is posted but not reset here.
     */
    override fun updateProject(project: NewProject?) {
        if (project != null) {
            val pro = Conversion.getProjectFromModel(project)
            val p = projectLiveData.value?.first
            if (p != null && pro != null) {
                Log.e(TAGG, "updateProject - projectId ${project.id}")
                if (pro.nameindex != null) {
                    p.nameindex = pro.nameindex
                    projectLiveData.postValue(Pair(p, nextAction))
                } else if (pro.project_name != p.project_name) {
                    p.project_name = pro.project_name
                    projectLiveData.postValue(Pair(p, nextAction))
                }
            }
        }
    }

    /**
     * oldId comes from parsing the string id; when it equals the new project's id nothing happens.
     * The inherited id swap runs on Dispatchers.IO only when both ids are present, while the
     * converted project is posted whenever they differ.
     */
    override fun updateProjectWithFakeId(id: String?, newProject: NewProject?) {
        val oldId = id?.toIntSafely()
        val newId = newProject?.id
        Log.e(TAGG, "updateProjectWithFakeId - oldId $id / newId $newId")
        if (newId != oldId) {
            if (newId != null && oldId != null) {
                viewModelScope.launch(Dispatchers.IO) {
                    launchUpdateProjectWithFakeId(null, null, id, newId, oldId)
                }
            }
            // Marked with projectUpdatedWithFakeID; the beat kept in projectBeat is put back on
            // it, so a beat learned before the swap stays on the project.
            val pro = Conversion.getProjectFromModel(newProject)
            pro.projectUpdatedWithFakeID = true
            projectBeat?.let {
                pro.beat = it
            }
            projectLiveData.postValue(Pair(pro, nextAction))
            if (nextAction != CreateAction.NOTHING) {
                nextAction = CreateAction.NOTHING
            }
        }
    }

    /**
     * Both ids must parse as ints; if either does not, or they are equal, nothing is launched. For
     * example id "15" with an asset id "42" launches the swap from 15 to 42.
     */
    override fun updateLyricsWithFakeId(id: String?, asset: Asset?) {
        val lyric = Conversion.getLyricsFromModel(asset)

        val oldId = id?.toIntSafely()
        val newId = lyric?.id?.toIntSafely()
        Log.e(TAGG, "updateLyricsWithFakeId - oldId $oldId / newId $newId")
        if (oldId != null && newId != null) {
            if (oldId != newId) {
                viewModelScope.launch(Dispatchers.IO) {
                    launchUpdateLyricsWithFakeId(null, null, oldId, newId)
                }
            }
        }
    }

    override fun updateAssetName(asset: Asset?) {
    }

    /**
     * Dispatches by asset type string: recording-like types add to the recordings list,
     * PROJECT_LYRICS updates lyrics, PROJECT_BEAT updates the loaded project's beat; other types
     * and a null asset are ignored.
     */
    override fun updateAssets(asset: Asset?) {
        if (asset != null) {
            Log.e(TAGG, "updateAssets")
            val isRecording = asset.type == AssetType.PROJECT_RECORDING.toString() || asset.type == AssetType.PROJECT_RECORDING.toString() || asset.type == AssetType.PROJECT_IMPORT.toString() || asset.type == AssetType.PROJECT_MIX.toString()
            if (isRecording) {
                val recs = _innerRecordingsLiveData.value?.toMutableList() ?: mutableListOf()

                // An asset whose converted id is already in the list is dropped, so a repeated
                // update does not add it twice.
                var isKnown = false
                recs.forEach {
                    if (it.id == Conversion.getRecordingFromModel(asset).id) {
                        isKnown = true
                    }
                }
                if (!isKnown) {
                    val recording = Conversion.getRecordingFromModel(asset)
                    recs.add(recording)
                    // The list read back holds no mixes, so the count posted here counts only the
                    // new asset: a mix gives 1, anything else 0.
                    if (recs.isNotEmpty()) {
                        _innerProjectMixCount.postValue(recs.filter { it.isIs_mix }.size)
                        _innerRecordingsLiveData.postValue(recs.filter { !it.isIs_mix })
                    }
                }
            } else if (asset.type == AssetType.PROJECT_LYRICS.toString()) {
                // The database entry is written only while a project is loaded, but the lyrics are
                // posted either way with isLyricsUpdatedWithFakeID cleared.
                isLyricCreationInProgressLiveData.postValue(false)
                val lyrics = Conversion.getLyricsFromModel(asset)
                if (null != projectLiveData.value) {
                    Log.e(TAGG, "update asset - $lyrics")
                    viewModelScope.launch(Dispatchers.IO) {
                        createEntryInDB(lyrics)
                    }
                }
                lyrics.isLyricsUpdatedWithFakeID = false
                liveLyrics.postValue(lyrics)
            } else if (asset.type == AssetType.PROJECT_BEAT.toString()) {
                val assets = arrayListOf<Asset>(asset)
                val beat = Conversion.getProjectBeatFromModel(assets)
                beat?.let {
                    // Applied only when the beat belongs to the project currently loaded; the beat
                    // is also kept in projectBeat.
                    val pro = projectLiveData.value?.first
                    pro?.let { project ->
                        if (project.id == beat.projectId) {
                            projectBeat = beat
                            project.beat = beat
                            projectLiveData.postValue(Pair(pro, CreateAction.NOTHING))
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the recording whose id equals the old id with the converted asset; when no entry
     * has that id nothing is posted. A PROJECT_BEAT asset sets the loaded project's beat as in
     * updateAssets but is not stored in projectBeat.
     */
    override fun updateAssetWithFakeId(id: String?, asset: Asset?) {
        if (asset != null) {
            val isRecording = asset.type == AssetType.PROJECT_RECORDING.toString() || asset.type == AssetType.PROJECT_RECORDING.toString() || asset.type == AssetType.PROJECT_IMPORT.toString() || asset.type == AssetType.PROJECT_MIX.toString()
            if (isRecording) {
                val recs = _innerRecordingsLiveData.value?.toMutableList() ?: mutableListOf()
                var recording: Recording? = null
                var recordingFake: Recording? = null
                // Every entry is scanned, so if two share the old id the last one is the one
                // replaced.
                recs.forEach {
                    if (it.id == id) {
                        recording = Conversion.getRecordingFromModel(asset)
                        recordingFake = it
                    }
                }
                if (recording != null && recordingFake != null) {
                    recs.remove(recordingFake)
                    recs.add(recording!!)
                    if (recs.isNotEmpty()) {
                        _innerProjectMixCount.postValue(recs.filter { it.isIs_mix }.size)
                        _innerRecordingsLiveData.postValue(recs.filter { !it.isIs_mix })
                    }
                }
            } else if (asset.type == AssetType.PROJECT_BEAT.toString()) {
                val assets = arrayListOf<Asset>(asset)
                val beat = Conversion.getProjectBeatFromModel(assets)
                beat?.let {
                    val pro = projectLiveData.value?.first
                    pro?.let { project ->
                        if (project.id == beat.projectId) {
                            project.beat = beat
                            projectLiveData.postValue(Pair(pro, CreateAction.NOTHING))
                        }
                    }
                }
            }
        }
    }

    /**
     * The id may name the loaded project's beat, a recording, or both; each match gets the file
     * through Conversion and only matches are reposted.
     */
    override fun updateAssetWithFile(id: String?, file: Asset.AFile?) {
        val recs = _innerRecordingsLiveData.value?.toMutableList() ?: mutableListOf()

        val pro = projectLiveData.value?.first
        pro?.let {
            if (pro.beat != null && pro.beat?.id == id) {
                pro.beat = Conversion.setFileAssetToAsset(pro.beat!!, file)
                projectLiveData.postValue(Pair(pro, CreateAction.NOTHING))
            }
        }
        var recordingToModify: Recording? = null
        recs.forEach {
            if (it.id == id) {
                recordingToModify = it
            }
        }

        // Only a matched recording causes a post; the updated recording goes to the end of the
        // list.
        var updated = false
        if(recordingToModify != null){
            recs.remove(recordingToModify)
            val rec = Conversion.setFileAssetToRecording(recordingToModify!!, file)
            recs.add(rec)
            updated = true
        }
        if (recs.isNotEmpty() && updated) {
            _innerProjectMixCount.postValue(recs.filter { it.isIs_mix }.size)
            _innerRecordingsLiveData.postValue(recs.filter { !it.isIs_mix })
        }
    }

    /**
     * Builds the recordings from this list alone and replaces the current list when any are found;
     * when none are found the earlier list stays. Beat and lyrics assets are applied as they are
     * met.
     */
    override fun updateProjectAssets(assets: List<Asset>?) {
        val recordings = arrayListOf<Recording>()
        if (assets != null) {
            for (asset in assets) {
                asset?.let {
                    if (asset.type == AssetType.PROJECT_RECORDING.toString() || asset.type == AssetType.PROJECT_IMPORT.toString() || asset.type == AssetType.PROJECT_MIX.toString()) {
                        val recording = Conversion.getRecordingFromModel(asset)
                        recordings.add(recording)
                    } else if (asset.type == AssetType.PROJECT_BEAT.toString()) {
                        // The whole asset list, not the single asset, is passed to the converter.
                        val beat = Conversion.getProjectBeatFromModel(assets)
                        beat?.let {
                            val pro = projectLiveData.value?.first
                            pro?.let {
                                if (pro.id == beat.projectId) {
                                    pro.beat = beat
                                    projectLiveData.postValue(Pair(pro, CreateAction.NOTHING))
                                }
                            }
                        }
                    } else if (asset.type == AssetType.PROJECT_LYRICS.toString()) {
                        isLyricCreationInProgressLiveData.postValue(false)
                        val lyrics = Conversion.getLyricsFromModel(asset)
                        if (null != projectLiveData.value) {
                            Log.e(TAGG, "update asset - $lyrics")
                            viewModelScope.launch(Dispatchers.IO) {
                                createEntry(lyrics)
                            }
                        }
                        lyrics.isLyricsUpdatedWithFakeID = false
                        liveLyrics.postValue(lyrics)
                    }
                }
            }
        }
        // For 4 recording assets of which 1 is a mix, projectMixCount gets 1 and the list holds 3.
        if (recordings.isNotEmpty()) {
            _innerProjectMixCount.postValue(recordings.filter { it.isIs_mix }.size)
            _innerRecordingsLiveData.postValue(recordings.filter { !it.isIs_mix })
        }
    }

    /**
     * Clears the loaded project's beat when its id matches, and removes a recording with that id
     * from the list.
     */
    override fun deleteProjectAsset(id: String?, error: String?) {
        val recs = _innerRecordingsLiveData.value?.toMutableList() ?: mutableListOf()

        val pro = projectLiveData.value?.first
        pro?.let {
            if (pro.beat != null && pro.beat?.id == id) {
                pro.beat = null
                projectLiveData.postValue(Pair(pro, CreateAction.NOTHING))
            }
        }
        var recordingToModify: Recording? = null
        recs.forEach {
            if (it.id == id) {
                recordingToModify = it
            }
        }

        var updated = false
        if (recordingToModify != null) {
            recs.remove(recordingToModify)
            updated = true
        }
        // This posts even when the list becomes empty, so removing the last recording empties
        // recordingsLiveData.
        if (updated) {
            _innerProjectMixCount.postValue(recs.filter { it.isIs_mix }.size)
            _innerRecordingsLiveData.postValue(recs.filter { !it.isIs_mix })
        }
    }

    /**
     * Runs the inherited queue update on Dispatchers.IO with null for its first two arguments.
     */
    fun updateLyricsQueue(projectId: Int, lyricsHtml: String) {
        viewModelScope.launch(Dispatchers.IO) {
            launchUpdateLyricsQueue(null, null, projectId, lyricsHtml)
        }
    }

    /**
     * The three-argument call resolves to the inherited overload, not to this override, and runs
     * on Dispatchers.IO.
     */
    override fun deleteProject(id: String?) {
        viewModelScope.launch(Dispatchers.IO) {
            deleteProject(id, null, null)
        }
    }
}
