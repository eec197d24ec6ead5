/*
 * Holds the studio screen's state as LiveData: the project, its non-mix recordings, beat and
 * recording wave data, playback settings and per-track effects. Requests go out through
 * ReactJSHelper, and replies come back later through the StudioCallbacks and AssetsCallbacks
 * overrides, which are registered with DriveModule in init and removed in onCleared. The asset
 * callbacks convert models with Conversion, merge them into a copy of the current recordings,
 * refresh durations from local files, then post the list without mixes. Wave data comes from async
 * Realm queries on one lazily opened Realm, and their change listeners feed the LiveData. Effects
 * form a list indexed by track, beat first, which mergeEffectsWithRecordings attaches to the
 * tracks.
 */
package com.qualera.tully.redesign.viewmodel.studio

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.reactlibrary.DriveModule
import com.reactlibrary.interfaces.AssetsCallbacks
import com.reactlibrary.interfaces.StudioCallbacks
import com.reactlibrary.model.Asset
import com.reactlibrary.model.NewProject
import com.qualera.tully.FirebaseDataModels.AudioEffects.AEffect
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.FirebaseDataModels.ProjectBeat
import com.qualera.tully.FirebaseDataModels.Recording
import com.qualera.tully.RealmModels.ProjectBeatWaveData
import com.qualera.tully.RealmModels.RecordingWaveData
import com.qualera.tully.Utils.ReactJSHelper
import com.qualera.tully.Utils.UserIdUtils
import com.qualera.tully.Utils.Utils
import com.qualera.tully.approach.data.LyricSource
import com.qualera.tully.approach.utils.toIntSafely
import com.qualera.tully.redesign.common.getRecordingFile
import com.qualera.tully.redesign.controller.AudioStatus
import com.qualera.tully.redesign.controller.tracks.TrackPlayerState
import com.qualera.tully.redesign.conversion.Conversion
import com.qualera.tully.redesign.model.asset.AssetType

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults

import java.util.Collections

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TracksStudioViewModel(
   internal val lyricSource: LyricSource,
) : BaseStudioViewModel(),
    StudioCallbacks,
    AssetsCallbacks {

    //region Project
    private val _innerProjectLiveData = MutableLiveData<Project>()
    /**
     * Fed by onProject; the beat callbacks below change the held Project in place and post the
     * same instance again.
     */
    val projectLiveData = _innerProjectLiveData as LiveData<Project>

    /**
     * Only issues the request; projectLiveData changes when the reply reaches onProject.
     */
    fun observeProject(projectId: String) {
        ReactJSHelper().getProject(projectId)
    }

    fun updateProject(pro: Project) {

    }
    //endregion

    //region Recordings
    private val _innerRecordingsLiveData = LatestValueLiveData<List<Recording>>()
    /**
     * Its current value is the base that the incremental asset callbacks copy and change, and
     * every post leaves out mix recordings.
     */
    val recordingsLiveData = _innerRecordingsLiveData as LiveData<List<Recording>>

    /**
     * Only issues the request; recordingsLiveData changes only when one of the callbacks below
     * posts.
     */
    fun loadRecordings(projectId: String) {
        ReactJSHelper().getProjectAssets(projectId, true)
    }
    //endregion

    //region Project beat wave
    private val _innerProjectBeatWavesLiveData =
        MutableLiveData<Pair<ProjectBeatWaveData?, Boolean>>()
    /**
     * Pairs the loaded wave object with the needLoadRecordings flag passed to loadBeatWaves.
     */
    val projectBeatWavesLiveData = _innerProjectBeatWavesLiveData as LiveData<Pair<ProjectBeatWaveData?, Boolean>>

    /**
     * Typed as RealmObject so listeners can be removed generically; it is cast to
     * ProjectBeatWaveData when the listener is added.
     */
    private var projectBeatWaveData: RealmObject? = null

    /**
     * One Realm for the wave queries, opened on the main thread by the first of them and closed in
     * onCleared.
     */
    private val realm: Realm by lazy { Realm.getDefaultInstance() }

    /**
     * The id is the legacy user id and the beat's tid joined by an underscore; with a null beat
     * the string template inserts the text null, so the query looks for an id ending in _null.
     */
    fun loadBeatWaves(projectBeat: ProjectBeat?, needLoadRecordings: Boolean = true) {
        try {
            // The query is async, so the result is not loaded yet; waves arrive only through the
            // change listener, paired with the caller's flag for whether recordings should be
            // reloaded. The object of an earlier call loses its listener first.
            projectBeatWaveData?.removeAllChangeListeners()
            projectBeatWaveData = realm
                .where(ProjectBeatWaveData::class.java)
                .equalTo("id", "${UserIdUtils.getLegacyId()}_${projectBeat?.getTid()}")
                .findFirstAsync()

            projectBeatWaveData?.let {
                (it as ProjectBeatWaveData).addChangeListener { waves: ProjectBeatWaveData, _ ->
                    _innerProjectBeatWavesLiveData.value = waves to needLoadRecordings
                }
            }
        } catch (throwable: Exception) {
            // A failed query is only printed, and projectBeatWavesLiveData keeps its previous
            // value.
            throwable.printStackTrace()
        }

    }

    /**
     * Acts on the object from the last loadBeatWaves call; the field is not cleared, so once the
     * row is deleted a later call finds it invalid and skips the delete.
     */
    fun removeBeatWaves() {
        projectBeatWaveData?.let {
            it.apply {
                removeAllChangeListeners()
                // Deleting an invalid Realm object throws, so the delete runs only while the
                // object is still valid, on the main thread its Realm was opened on.
                if (isValid)
                    viewModelScope.launch {
                        try {
                            // executeTransaction runs the block in a write transaction on this
                            // thread; an exception is swallowed, so a failed delete leaves the row
                            // in place.
                            realm?.executeTransaction {
                                deleteFromRealm()
                            }
                        } catch (throwable: Throwable) {}
                    }
            }
        }
    }
    //endregion

    //region Recordings waves
    private val _innerRecordingsWaveLiveData = MutableLiveData<RealmResults<RecordingWaveData>>()
    val recordingsWaveLiveData =
        _innerRecordingsWaveLiveData as LiveData<RealmResults<RecordingWaveData>>

    /**
     * The results are kept in a field so their listener can be removed by the next load and in
     * onCleared; otherwise callbacks would outlive the view model.
     */
    private var recordingsWaveRealmResults: RealmResults<RecordingWaveData>? = null
    /**
     * The listener fires on the first load and on every later change to that project's rows, and
     * posts the live RealmResults itself, so observers read it on the main thread while the Realm
     * is open.
     */
    fun loadRecordingsWave(projectId: String) {
        try {
            recordingsWaveRealmResults?.removeAllChangeListeners()
            recordingsWaveRealmResults = realm
                .where(RecordingWaveData::class.java)
                .equalTo("project_id", projectId)
                .findAllAsync().apply {
                    addChangeListener { waves, _ ->
                        _innerRecordingsWaveLiveData.value = waves
                    }
                }
        } catch (throwable: Exception) {
            // A failed query is only printed, and the previous results stay published.
            throwable.printStackTrace()
        }
    }
    //endregion

    //region Play and loop
    private val _innerTrackProgressLiveData = MutableLiveData<Double>()
    val trackProgressLiveData = _innerTrackProgressLiveData as LiveData<Double>
    /**
     * These update methods use setValue rather than postValue, so they must be called on the main
     * thread; the other setters in this region follow the same rule.
     */
    fun updateTrackProgress(progress: Double) {
        _innerTrackProgressLiveData.value = progress
    }

    private val _innerAudioStatusLiveData = MutableLiveData<AudioStatus>()
    val audiosStatusLiveData = _innerAudioStatusLiveData as LiveData<AudioStatus>
    fun updateAudioStatus(newAudioStatus: AudioStatus) {
        _innerAudioStatusLiveData.value = newAudioStatus
    }

    private val _innerVolumeLiveData = MutableLiveData<Int>()
    val volumeLiveData = _innerVolumeLiveData as LiveData<Int>
    fun updateVolume(volume: Int) {
        _innerVolumeLiveData.value = volume
    }

    private val _innerRepeatLiveData = MutableLiveData<Boolean>()
    val repeatLiveData = _innerRepeatLiveData as LiveData<Boolean>
    fun updateRepeat(isRepeat: Boolean) {
        _innerRepeatLiveData.value = isRepeat
    }

    private val _innerLoopingLiveData = MutableLiveData<Boolean>()
    val loopingLiveData = _innerLoopingLiveData as LiveData<Boolean>
    fun updateLooping(isLooping: Boolean) {
        _innerLoopingLiveData.value = isLooping
    }
    //endregion

    //region Effects
    var aEffectList: MutableList<AEffect> = mutableListOf()
    /**
     * Gets the same list instance as aEffectList, so swaps change what observers hold without a
     * new emission.
     */
    private val _inneraEffectListLiveData = MutableLiveData<List<AEffect>>()
    val effectLiveData = _inneraEffectListLiveData as LiveData<List<AEffect>>

    /**
     * Registering here routes DriveModule's replies to the overrides below for the life of the
     * view model; the lyric source also starts fetching its token and catalog id at construction.
     */
    init {
        DriveModule.setStudioCallback(this)
        DriveModule.setAssetsCallback(this)
        lyricSource.apply {
            fetchToken()
            fetchCatalogId()
        }
    }

    /**
     * Clearing first makes a second call replace the list, not extend it; for a beat and 3
     * recordings the size is 4, and each entry is AEffect(0) with progress set to volumeProgress.
     */
    fun initAEffectList(effectListSize: Int, volumeProgress: Int) {
        aEffectList.clear()
        for (i in 0 until effectListSize) {
            aEffectList.add(
                AEffect(0).apply {
                    progress = volumeProgress
                })
        }

        _inneraEffectListLiveData.value = aEffectList
    }

    /**
     * Both positions must lie within the list or Collections.swap throws; the swap is not emitted
     * to effectLiveData.
     */
    fun swapAEffectsWhileDragAndDrop(fromPosition: Int, toPosition: Int) {
        Collections.swap(aEffectList, fromPosition, toPosition)
    }

    /**
     * Index 0 belongs to the beat when there is one, and recording i takes index i + 1; for a beat
     * with 2 recordings, the beat takes 0 and the recordings take 1 and 2. The list is built only
     * when empty, so it otherwise keeps its earlier size.
     */
    fun mergeEffectsWithRecordings(
        projectBeat: ProjectBeat?,
        recordings: List<Recording>
    ): ArrayList<Recording> {
        if (aEffectList.isEmpty()) {
            initAEffectList(
                recordings.size + if (projectBeat != null) 1 else 0, TrackPlayerState.PLAYER_DEFAULT_VOLUME
            )
        }

        // The safe call skips evaluating aEffectList[0] when there is no beat, so an empty list
        // with no beat does not throw.
        projectBeat?.setAudioAEffect(arrayListOf(aEffectList[0]))

        val mergedTracks = ArrayList<Recording>()
        projectBeat?.let { mergedTracks.add(projectBeat) }

        // When the track count no longer matches the list size, the recordings get no effects and
        // are left out of the result, which then holds only the beat, if any.
        if (recordings.size + (if (projectBeat != null) 1 else 0) == aEffectList.size) {
            recordings.forEachIndexed { index, recording ->
                recording.setAudioAEffect(
                    arrayListOf(
                        aEffectList[index + if (projectBeat != null) 1 else 0]
                    )
                )
                mergedTracks.add(recording)
            }
        }

        return mergedTracks
    }
    //endregion

    override fun onCleared() {
        // Listeners are detached while the Realm is still open, and the Realm is closed before the
        // DriveModule callbacks are removed.
        super.onCleared()
        projectBeatWaveData?.let { it.removeAllChangeListeners() }
        recordingsWaveRealmResults?.removeAllChangeListeners()
        realm.close()
        DriveModule.removeCallBack(this)
        DriveModule.removeAssetCallBack(this)
    }

    override fun onReceiveAccessToken(accessToken: String?) {
    }

    override fun onProject(projectModel: NewProject?) {
        val project = Conversion.getProjectFromModel(projectModel)
        // postValue lets this run on any thread; the value reaches observers later on the main
        // thread.
        _innerProjectLiveData.postValue(project)

    }

    /**
     * A null or empty list is ignored, so the previous recordings stay. Otherwise each asset is
     * converted, durations are refreshed, mixes are dropped and the rest is sorted by Recording's
     * own ordering.
     */
    override fun onRecordingList(recordingList: ArrayList<Asset>?) {
        if (!recordingList.isNullOrEmpty()) {
            val recordings = mutableListOf<Recording>()
            recordingList.forEach {
                recordings.add(Conversion.getRecordingFromModel(it))
            }
            updateRecordingDuration(recordings)
            _innerRecordingsLiveData.postValue(recordings.filter { !it.isIs_mix }.sorted())
        }
    }

    override fun setNewProject(project: NewProject?) {

    }

    override fun onProjectList(projectList: ArrayList<NewProject>?) {

    }

    override fun updateProject(project: NewProject?) {

    }

    /**
     * Syncs only when both ids parse and differ, e.g. fake 17 and new 342 give
     * syncProjectFakeId(17, 342) on the IO dispatcher; errors are swallowed.
     */
    override fun updateProjectWithFakeId(id: String?, project: NewProject?) {
        val fakeProjectId: Int? = id?.toIntSafely()
        val newProjectId: Int? = project?.id
        if (fakeProjectId != null && newProjectId != null && newProjectId != fakeProjectId) {
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    lyricSource.syncProjectFakeId(
                        fakeProjectId,
                        newProjectId
                    )
                } catch (throwable: Throwable) {
                }
            }
        }
    }

    /**
     * The same rule as for projects, applied to the converted lyrics id; nothing is synced when
     * either id fails to parse or both are equal.
     */
    override fun updateLyricsWithFakeId(id: String?, asset: Asset?) {
        val lyricId: Int? = id?.toIntSafely()
        val assetId: Int? = Conversion.getLyricsFromModel(asset)?.id?.toIntSafely()
        if (lyricId != null && assetId != null && lyricId != assetId) {
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    lyricSource.syncLyricsFakeId(
                        lyricId, assetId
                    )
                } catch (throwable: Throwable) {
                }
            }
        }
    }

    /**
     * A recording, import or mix that is not already present by id is inserted, and
     * updateRecordingDuration then sorts the list, so its final position follows Recording's
     * ordering. A beat replaces the project's beat only when a project is loaded and its id
     * matches the beat's projectId.
     */
    override fun updateAssets(asset: Asset?) {
        if (asset == null) return
        when {
            asset?.type == AssetType.PROJECT_LYRICS.toString() -> {
                Conversion.getLyricsFromModel(asset)
            }
            asset?.type == AssetType.PROJECT_RECORDING.toString() || asset?.type == AssetType.PROJECT_RECORDING.toString() ||
                    asset?.type == AssetType.PROJECT_IMPORT.toString() || asset?.type == AssetType.PROJECT_MIX.toString() -> {
                val localList = _innerRecordingsLiveData.value?.toMutableList() ?: mutableListOf()

                var isExistRecording = false
                localList.forEach { oldRecording ->
                    if (oldRecording.getId() == Conversion.getRecordingFromModel(asset).getId()) {
                        isExistRecording = true
                    }
                }
                if (!isExistRecording) {
                    val recording = Conversion.getRecordingFromModel(asset)
                    localList.add(0, recording) // add to begin

                    updateRecordingDuration(localList)
                    if (localList.isNotEmpty()) {
                        _innerRecordingsLiveData.postValue(localList.filter { !it.isIs_mix })
                    }
                }
            }
            asset?.type == AssetType.PROJECT_BEAT.toString() -> {
                val withoutRecordingList = ArrayList<Asset>()
                withoutRecordingList.add(asset)
                // Conversion takes a list of assets, so the single beat is wrapped in one.
                val aBeat = Conversion.getProjectBeatFromModel(withoutRecordingList)
                aBeat?.let {
                    val project = _innerProjectLiveData.value
                    if (project != null && project.getId() == it.projectId) {
                        project.setBeat(aBeat)
                        _innerProjectLiveData.postValue(project)
                    }
                }
            }
        }
    }

    /**
     * Replaces the recording whose id equals the temporary id with the converted asset at the same
     * index, before sorting; with no match, nothing is posted. The beat branch matches on project
     * id, not on the temporary id.
     */
    override fun updateAssetWithFakeId(id: String?, asset: Asset?) {
        if (asset == null) return
        when {
            asset?.type == AssetType.PROJECT_RECORDING.toString() || asset?.type == AssetType.PROJECT_RECORDING.toString() ||
                    asset?.type == AssetType.PROJECT_IMPORT.toString() || asset?.type == AssetType.PROJECT_MIX.toString() -> {
                val localList = _innerRecordingsLiveData.value?.toMutableList() ?: mutableListOf()

                var newRecording: Recording? = null
                var oldRecording: Recording? = null
                localList.forEach { recording ->
                    if (recording.getId() == id) {
                        newRecording = Conversion.getRecordingFromModel(asset)
                        oldRecording = recording
                    }
                }
                if (newRecording != null && oldRecording != null) {
                    localList[localList.indexOf(oldRecording)] = newRecording!!

                    updateRecordingDuration(localList)
                    if (localList.isNotEmpty()) {
                        _innerRecordingsLiveData.postValue(localList.filter { !it.isIs_mix })
                    }
                }
            }
            asset?.type == AssetType.PROJECT_BEAT.toString() -> {
                val withoutRecordingList = ArrayList<Asset>()
                withoutRecordingList.add(asset)

                val aBeat = Conversion.getProjectBeatFromModel(withoutRecordingList)
                aBeat?.let {
                    val project = _innerProjectLiveData.value
                    if (project != null && project.getId() == it.projectId) {
                        project.setBeat(aBeat)
                        _innerProjectLiveData.postValue(project)

                    }
                }
            }
        }

    }

    /**
     * The beat and a recording are checked independently against id, and each one that matches
     * gets the file. If several recordings match, the last one is replaced. The recordings are
     * posted only when one changed.
     */
    override fun updateAssetWithFile(id: String?, file: Asset.AFile?) {
        val newRecordingList = ArrayList<Recording>()
        var isUpdated = false
        val localList = _innerRecordingsLiveData.value?.toMutableList()
            ?: mutableListOf()
        localList.forEach { recording ->
            newRecordingList.add(recording)
        }

        _innerProjectLiveData.value?.let {
            val beat = it.beat
            if (beat != null && beat.getId() == id) {
                it.setBeat(Conversion.setFileAssetToAsset(beat, file))
                _innerProjectLiveData.postValue(it)
            }
        }

        var oldRecording: Recording? = null
        newRecordingList.forEach { recording ->
            if (recording.getId() == id) {
                oldRecording = recording
            }
        }
        if (oldRecording != null) {
            val index = newRecordingList.indexOf(oldRecording)
            oldRecording = Conversion.setFileAssetToRecording(oldRecording as Recording, file)
            newRecordingList[index] = oldRecording!!
            isUpdated = true
        }
        if (newRecordingList.isNotEmpty() && isUpdated) {
            updateRecordingDuration(newRecordingList)
            _innerRecordingsLiveData.postValue(newRecordingList.filter { !it.isIs_mix })
        }
    }

    /**
     * Replaces the recordings list outright instead of merging, but only when at least one
     * recording is present; otherwise the previous list stays. The beat is converted from the
     * whole asset list, once for each beat asset found.
     */
    override fun updateProjectAssets(assets: List<Asset>?) {
        val newRecordingList = ArrayList<Recording>()
        assets?.forEach { asset ->
            when (asset.type) {
                AssetType.PROJECT_RECORDING.toString(), AssetType.PROJECT_IMPORT.toString(),
                AssetType.PROJECT_MIX.toString(), -> {
                    val recording = Conversion.getRecordingFromModel(asset)
                    newRecordingList.add(recording)
                }

                AssetType.PROJECT_BEAT.toString() -> {
                    val aBeat = Conversion.getProjectBeatFromModel(assets)
                    aBeat?.let {
                        val project = _innerProjectLiveData.value
                        if (project != null && project.getId() == it.projectId) {
                            project.setBeat(aBeat)
                            _innerProjectLiveData.postValue(project)
                        }
                    }

                }
            }
        }

        if (newRecordingList.isNotEmpty()) {
            updateRecordingDuration(newRecordingList)
            _innerRecordingsLiveData.postValue(newRecordingList.filter { !it.isIs_mix })
        }
    }

    /**
     * toMutableList copies only the list, so setName changes the same Recording objects that
     * observers already hold; the list is posted even when no id matched.
     */
    override fun updateAssetName(asset: Asset?) {
        if (asset == null) return
        if (asset?.type == AssetType.PROJECT_RECORDING.toString() || asset?.type == AssetType.PROJECT_IMPORT.toString() ||
            asset?.type == AssetType.PROJECT_MIX.toString()
        ) {
            val localList = _innerRecordingsLiveData.value?.toMutableList()
                ?: mutableListOf()
            localList.forEach { recording ->
                if (recording.getId() == "${asset.id}") {
                    recording.setName(asset.title)
                }
            }
            _innerRecordingsLiveData.postValue(localList.filter { !it.isIs_mix })
        }
    }

    /**
     * The id may name the project's beat, a recording, or neither; each match is removed, and
     * nothing is posted for recordings when none matched.
     */
    override fun deleteProjectAsset(id: String?, error: String?) {
        val localList = _innerRecordingsLiveData.value?.toMutableList()
            ?: mutableListOf()

        _innerProjectLiveData.value?.let {
            val beat = it.beat
            if (beat != null && beat.getId() == id) {
                it.setBeat(null)
                _innerProjectLiveData.postValue(it)
            }
        }

        var recordingForDel: Recording? = null
        localList.forEach { recording ->
            if (recording.getId() == id) {
                recordingForDel = recording
            }
        }
        if (recordingForDel != null) {
            localList.remove(recordingForDel)
            // Published also when the last recording went, so observers stop showing it.
            updateRecordingDuration(localList)
            _innerRecordingsLiveData.postValue(localList.filter { !it.isIs_mix })

        }
    }

    /**
     * Works on a copy and posts nothing: durations change on the shared Recording objects, but the
     * new order stays in the copy.
     */
    fun updateRecordingDuration() {
        val recordingList = _innerRecordingsLiveData.value?.toMutableList() ?: mutableListOf()
        updateRecordingDuration(recordingList)
    }

    /**
     * Each recording whose local file exists gets duration, localPath, deltaEnd and
     * dynamicDeltaEnd from that file; a file measuring 95000 sets all three values to 95000.
     * Recordings without a file keep their values. The list is then sorted in place.
     */
    private fun updateRecordingDuration(recordingList: MutableList<Recording>) {
        for (recording in recordingList) {
            if (recording.getRecordingFile().exists()) {
                val duration: Long = Utils.getDuration(recording.getRecordingFile())
                recording.setDuration(duration)
                recording.setLocalPath(
                    recording.getRecordingFile().absolutePath
                )
                recording.setDeltaEnd(duration)
                recording.setDynamicDeltaEnd(duration)
            }
        }
        recordingList.sort()
    }

    override fun onBeatList(beatList: ArrayList<Asset>?) {

    }

    override fun onLyricsList(lyricModelArrayList: ArrayList<Asset>?) {

    }

    /**
     * A null id is ignored; deletion runs on the IO dispatcher, and failures are swallowed.
     */
    override fun deleteProject(id: String?) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                id?.let {
                    lyricSource.deleteProject(
                        it.toIntSafely()
                    )
                }
            } catch (throwable: Throwable) {
            }
        }
    }

    override fun onReceiveSelectedCatalogId(catalogId: Int?) {

    }



}
