/*
 * Forwards native-side requests to the React Native JavaScript layer, covering projects, beats,
 * assets, lyrics, profile, subscriptions, media URLs, the access token and the selected catalog
 * id. Every public method first asks App for the current React context and does nothing when there
 * is none, so calls made before React is ready are silently dropped. When a context exists, the
 * method builds an argument array and passes it, with a function name, to callFunction on one
 * JavaScript module; no method returns anything to its caller. Richer payloads are built as model
 * objects, serialized with Gson, parsed into a JSONObject and converted to a bridge map by
 * TullyJsonUtils.
 */
package com.qualera.tully.Utils

import android.util.Log

import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.google.gson.Gson
import com.reactlibrary.model.Asset
import com.reactlibrary.model.AssetMetadata
import com.qualera.tully.App
import com.qualera.tully.FirebaseDataModels.AudioFile
import com.qualera.tully.FirebaseDataModels.BeatAudio
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.FirebaseDataModels.Recording
import com.qualera.tully.redesign.Studio.Model.Lyrics
import com.qualera.tully.redesign.model.asset.AssetType
import com.qualera.tully.redesign.model.asset.CreateAssetInfo
import com.qualera.tully.redesign.model.asset.FileAsset
import com.qualera.tully.redesign.model.asset.UpdateProjectModel

import org.apache.commons.io.FilenameUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state beyond the Gson instance, so separate instances behave the same way.
 */
class ReactJSHelper {

    /**
     * Shared serializer for all model payloads; by Gson's default, fields left null on a model are
     * omitted from the JSON and so never reach JavaScript.
     */
    private val gson = Gson()

    companion object {
        // Name of the JavaScript module that every call in this class targets; changing it
        // redirects all of them at once.
        private const val RN_MODULE = "JavaScriptVisibleToJava"
        // Log tag for the one-line trace each method writes after dispatching; these traces are
        // logged at error level.
        private const val TAGG = "REACT_UPDATE_REQ"
    }

    /**
     * Sends a one-element array holding only the force flag, e.g. [true]; the JavaScript function
     * reads it by position.
     */
    fun getAllProjects(force: Boolean = false) {
        val context = App.getInstance().getCurrentReactContext()
        context?.let {
            val catalystInstance = context.getCatalystInstance()
            val writableNativeArray = WritableNativeArray()
            writableNativeArray.pushBoolean(force)
            catalystInstance.callFunction(RN_MODULE, "getProjects", writableNativeArray)
            Log.e(TAGG, "getAllProjects")
        }
    }

    /**
     * Same shape as getAllProjects: a single boolean force argument sent to getBeats.
     */
    fun getAllBeats(force: Boolean = false) {
        val context = App.getInstance().getCurrentReactContext()
        context?.let {
            val catalystInstance = context.getCatalystInstance()
            val writableNativeArray = WritableNativeArray()
            writableNativeArray.pushBoolean(force)
            catalystInstance.callFunction(RN_MODULE, "getBeats", writableNativeArray)
            Log.e(TAGG, "getAllBeats")
        }
    }

    /**
     * Arguments are positional: the numeric key, then force, e.g. key "42" with force false
     * becomes [42, false].
     */
    fun getProjectAssets(key: String, force: Boolean = false) {
        val context = App.getInstance().getCurrentReactContext()
        context?.let {
            val catalystInstance = context.getCatalystInstance()
            val writableNativeArray = WritableNativeArray()
            // A key that is not a decimal integer throws NumberFormatException here; it is caught
            // and printed, so the int is skipped and the array holds only the force flag, which
            // then sits in the first position.
            try {
                writableNativeArray.pushInt(key.toInt())
            }catch (ex:Exception){
                ex.printStackTrace()
            }
            writableNativeArray.pushBoolean(force)
            catalystInstance.callFunction(RN_MODULE, "getProjectAssets", writableNativeArray)
            Log.e(TAGG, "getProjectAssets")
        }
    }

    /**
     * Unlike getProjectAssets, the key travels as a string and is not parsed.
     */
    fun getProject(key: String) {
        val context = App.getInstance().getCurrentReactContext()
        context?.let {
            val catalystInstance = context.getCatalystInstance()
            val writableNativeArray = WritableNativeArray()
            writableNativeArray.pushString(key)
            catalystInstance.callFunction(RN_MODULE, "getProjectWithKey", writableNativeArray)
            Log.e(TAGG, "getProject")
        }
    }

    /**
     * Sends the key as a single string argument; the log line labels it a project id.
     */
    fun getLyrics(key: String) {
        val context = App.getInstance().getCurrentReactContext()
        context?.let {
            val catalystInstance = context.getCatalystInstance()
            val writableNativeArray = WritableNativeArray()
            writableNativeArray.pushString(key)
            catalystInstance.callFunction(RN_MODULE, "getLyricsWithKey", writableNativeArray)
            Log.e(TAGG, "getLyrics - projectId $key")
        }
    }

    /**
     * Takes no arguments, so an empty array is sent rather than null.
     */
    fun getProfile() {
        Log.e("React-Native", "getProfile")
        val context = App.getInstance().getCurrentReactContext()
        context?.let {
            context.getCatalystInstance()
                .callFunction(RN_MODULE, "getProfile", WritableNativeArray())
            Log.e(TAGG, "getProfile")
        }
    }

    /**
     * Calls the JavaScript function getSubscription, singular, with an empty argument array.
     */
    fun getSubscriptions() {
        Log.e("React-Native", "getSubscriptions")
        val context = App.getInstance().getCurrentReactContext()
        context?.let {
            context.getCatalystInstance()
                .callFunction(RN_MODULE, "getSubscription", WritableNativeArray())
            Log.e(TAGG, "getSubscriptions")
        }
    }

    /**
     * Sends two maps in a fixed order, first the title map and then the data map, e.g. [{title:
     * "Song"}, {metadata: {nameindex: {mix: 0, recording: 0, import_recording: 0}}}].
     */
    fun createProject(title: String) {
        val context = App.getInstance().getCurrentReactContext()
        context?.let {
            val catalystInstance = context.getCatalystInstance()
            val writableNativeArray = WritableNativeArray()

            val dataMap = WritableNativeMap()

            val metadata = WritableNativeMap()
            val titleMap = WritableNativeMap()
            // New projects start with all name counters at zero
            val nameIndex = WritableNativeMap()
            nameIndex.putInt("mix", 0)
            nameIndex.putInt("recording", 0)
            nameIndex.putInt("import_recording", 0)
            metadata.putMap("nameindex", nameIndex)

            dataMap.putMap("metadata", metadata)

            titleMap.putString("title", title)
            // Push order matters because JavaScript receives these maps as separate positional
            // arguments.
            writableNativeArray.pushMap(titleMap)
            writableNativeArray.pushMap(dataMap)
            catalystInstance.callFunction(RN_MODULE, "createProject", writableNativeArray)
            Log.e(TAGG, "createProject - title $title")
        }
    }

    /**
     * Registers a local recording as a new asset under an existing project; despite its name, it
     * calls createProjectAsset rather than an update function.
     */
    fun updateProjectAssets(project: Project, recording: Recording, isProjectBeat: Boolean) {
        val context = App.getInstance().getCurrentReactContext()
        context?.let {
            val writableNativeArray = WritableNativeArray()
            val catalystInstance = context.getCatalystInstance()
            val asset = FileAsset().apply {
                // The file name joins the recording name with the extension of tid, e.g. name
                // "Take 1" and tid "abc.m4a" give "Take 1.m4a"; FilenameUtils returns an empty
                // extension when tid has none, which leaves a trailing dot.
                name = recording.name + "." + FilenameUtils.getExtension(recording.tid)
                size = recording.size.toInt()
                // Path and uri both carry the local path, and the MIME type below is derived from
                // that same path.
                path = recording.localPath
                tmp = true
                uri = recording.localPath
                type = Utils.getMime(recording.localPath)
            }
            val createAssetInfo = CreateAssetInfo().apply {
                catalogId = project.catalogId
                file = asset
                parentId = project.id.toInt()
                // The type is chosen in priority order: the beat flag wins, then the recording's
                // own type if set, else PROJECT_RECORDING.
                type = if (isProjectBeat) AssetType.PROJECT_BEAT.toString() else if (recording.type != null) recording.type else AssetType.PROJECT_RECORDING.toString()
                metadata = AssetMetadata().apply {
                    this.bpm = recording.bpm
                    this.key = recording.key
                    this.deltaStart = recording.deltaStart.toFloat()
                    // The raw tid is sent as the local file name alongside the display name built
                    // above.
                    this.localFileName = recording.tid
                }
            }
            // The chain runs model to JSON string to JSONObject to bridge map; JSONObject parsing
            // can throw JSONException, which this method does not catch.
            val data = gson.toJson(createAssetInfo)
            val jsonObject = JSONObject(data)

            writableNativeArray.pushMap(TullyJsonUtils.convertJsonToMap(jsonObject))
            catalystInstance.callFunction(RN_MODULE, "createProjectAsset", writableNativeArray)

            Log.e(TAGG, "createProjectAsset - projectId - ${project.id}")
        }
    }

    /**
     * Imports a standalone beat through importAsset; unlike project assets, it sets no catalogId
     * or parentId, and the IMPORT_BEAT type goes on the file rather than on CreateAssetInfo, so
     * those fields keep CreateAssetInfo's defaults.
     */
    fun updateBeatAssets(audioFile: AudioFile) {
        val context = App.getInstance().getCurrentReactContext()
        context?.let {
            val writableNativeArray = WritableNativeArray()
            val catalystInstance = context.getCatalystInstance()
            val createAssetInfo = CreateAssetInfo()
            val asset = FileAsset().apply {
                name = audioFile.title + "." + FilenameUtils.getExtension(audioFile.tid)
                uri = audioFile.localPath
                path = audioFile.localPath
                type = AssetType.IMPORT_BEAT.toString()
                size = audioFile.size.toInt()
                tmp = true
            }
            val metadata = AssetMetadata().apply {
                bpm = audioFile.bpm
                key = audioFile.key
                localFileName = audioFile.tid
            }
            createAssetInfo.file = asset
            createAssetInfo.metadata = metadata

            val data = gson.toJson(createAssetInfo)
            val jsonObject = JSONObject(data)

            writableNativeArray.pushMap(TullyJsonUtils.convertJsonToMap(jsonObject))
            catalystInstance.callFunction(RN_MODULE, "importAsset", writableNativeArray)

            Log.e(TAGG, "updateBeatAssets")
        }
    }

    /**
     * Sends only catalogId, the numeric id and the current project_name to updateProject, so the
     * name must already be changed on the Project before this call.
     */
    fun updateProjectName(project: Project) {
        val context = App.getInstance().getCurrentReactContext()
        context?.let {
            val writableNativeArray = WritableNativeArray()
            val catalystInstance = context.getCatalystInstance()
            val updateProjectModel = UpdateProjectModel().apply {
                catalogId = project.catalogId
                id = project.id.toInt()
                title = project.project_name
            }
            val data = gson.toJson(updateProjectModel)
            val jsonObject = JSONObject(data)

            writableNativeArray.pushMap(TullyJsonUtils.convertJsonToMap(jsonObject))
            catalystInstance.callFunction(RN_MODULE, "updateProject", writableNativeArray)

            Log.e(TAGG, "updateProjectName - name - ${project.project_name}")
        }
    }

    /**
     * Sends the numeric asset id as the only argument; a non-numeric id is caught, and an empty
     * array is still sent.
     */
    fun deleteAsset(id: String) {
        val context = App.getInstance().getCurrentReactContext()
        context?.let {
            val writableNativeArray = WritableNativeArray()
            val catalystInstance = context.getCatalystInstance()
            try {
                writableNativeArray.pushInt(id.toInt())
            }catch (ex:Exception){
                ex.printStackTrace()
            }
            catalystInstance.callFunction(RN_MODULE, "deleteAsset", writableNativeArray)
            Log.e(TAGG, "deleteAsset - projectId - $id")
        }
    }

    /**
     * Follows the same parsing rule as deleteAsset: a non-numeric id yields an empty argument
     * array, and the call still goes ahead.
     */
    fun deleteProject(id: String) {
        val context = App.getInstance().getCurrentReactContext()
        context?.let {
            val writableNativeArray = WritableNativeArray()
            val catalystInstance = context.getCatalystInstance()
            try {
                writableNativeArray.pushInt(id.toInt())
            }catch (ex:Exception){
                ex.printStackTrace()
            }
            catalystInstance.callFunction(RN_MODULE, "deleteProject", writableNativeArray)
            Log.e(TAGG, "deleteProject - id $id")
        }
    }

    /**
     * Takes no arguments, so JavaScript receives an empty array.
     */
    fun deleteAssets() {
        val context = App.getInstance().getCurrentReactContext()
        context?.let {
            val writableNativeArray = WritableNativeArray()
            context.getCatalystInstance()
                .callFunction(RN_MODULE, "deleteAssets", writableNativeArray)
            Log.e(TAGG, "deleteAssets")
        }
    }

    /**
     * Builds the map by hand instead of through Gson; its keys are catalogId, parentId and
     * content.
     */
    fun createLyrics(project: Project, lyrics: Lyrics) {
        val context = App.getInstance().getCurrentReactContext()
        context?.let {
            val writableNativeArray = WritableNativeArray()
            val catalystInstance = context.getCatalystInstance()
            val dataMap = WritableNativeMap()
            // The !! makes a null catalogId throw NullPointerException before anything is sent.
            dataMap.putInt("catalogId", project.catalogId!!)
            dataMap.putInt("parentId", project.id.toInt())
            dataMap.putString("content", lyrics.lyrics)

            writableNativeArray.pushMap(dataMap)
            catalystInstance.callFunction(RN_MODULE, "createLyrics", writableNativeArray)

            Log.e(TAGG, "createLyrics - projectId ${project.id} lyricId ${lyrics.id}")
        }
    }

    /**
     * Creates a project and its beat asset in one call; the asset info and the title travel in a
     * single map rather than as separate arguments.
     */
    fun createProjectWithBeat(title: String, beat: BeatAudio) {
        val context = App.getInstance().getCurrentReactContext()
        context?.let {
            val writableNativeArray = WritableNativeArray()
            val catalystInstance = context.getCatalystInstance()
            val asset = FileAsset().apply {
                name = beat.name + "." + FilenameUtils.getExtension(beat.tid)
                size = beat.size.toInt()
                path = beat.localPath
                tmp = true
                uri = beat.localPath
                type = Utils.getMime(beat.localPath)
            }
            val createAssetInfo = CreateAssetInfo().apply {
                file = asset
                type = AssetType.PROJECT_BEAT.toString()
                metadata = AssetMetadata().apply {
                    this.bpm = beat.bpm
                    this.key = beat.key
                    this.localFileName = beat.tid
                    // The new project's name counters all start at zero, matching createProject.
                    nameIndex = AssetMetadata.NameIndex().apply {
                        importRecording = 0
                        mix = 0
                        this.recording = 0
                    }
                }
            }
            val data = gson.toJson(createAssetInfo)
            val jsonObject = JSONObject(data)
            val dataMap = TullyJsonUtils.convertJsonToMap(jsonObject)
            // The title is added to the converted map itself, next to the serialized asset fields;
            // the safe call skips this step if the conversion produced no map.
            dataMap?.putString("title", title)

            writableNativeArray.pushMap(dataMap)
            catalystInstance.callFunction(RN_MODULE, "createProjectWithAsset", writableNativeArray)

            Log.e(TAGG, "createProjectWithBeat")
        }
    }

    /**
     * Creates a project whose first asset is a recording, using the same createProjectWithAsset
     * function as createProjectWithBeat.
     */
    fun createProjectWithRecording(title: String, recording: Recording) {
        val context = App.getInstance().getCurrentReactContext()
        context?.let {
            val writableNativeArray = WritableNativeArray()
            val catalystInstance = context.getCatalystInstance()
            val asset = FileAsset().apply {
                name = recording.name + "." + FilenameUtils.getExtension(recording.tid)
                size = recording.size.toInt()
                path = recording.localPath
                tmp = true
                uri = recording.localPath
                type = Utils.getMime(recording.localPath)
            }
            // The info label lets the nested NameIndex block read this CreateAssetInfo's type,
            // since this inside that block refers to NameIndex.
            val createAssetInfo = CreateAssetInfo().apply info@{
                file = asset
                // This assignment runs before metadata is built, so the type check below sees the
                // final value.
                type = recording.type ?: AssetType.PROJECT_RECORDING.toString()
                metadata = AssetMetadata().apply {
                    this.bpm = recording.bpm
                    this.key = recording.key
                    this.localFileName = recording.tid
                    nameIndex = AssetMetadata.NameIndex().apply {
                        // Both branches set recording to 1 and importRecording to 0; with mix at 0
                        // below, the counters come out as 1, 0, 0 for every type.
                        if (this@info.type == AssetType.PROJECT_RECORDING.toString()) {
                            this.recording = 1
                            this.importRecording = 0
                        } else {
                            this.recording = 1
                            this.importRecording = 0
                        }
                        mix = 0
                    }
                }
            }
            val data = gson.toJson(createAssetInfo)
            val jsonObject = JSONObject(data)
            val dataMap = TullyJsonUtils.convertJsonToMap(jsonObject)
            dataMap?.putString("title", title)

            writableNativeArray.pushMap(dataMap)
            catalystInstance.callFunction(RN_MODULE, "createProjectWithAsset", writableNativeArray)

            Log.e(TAGG, "createProjectWithRecording")
        }
    }

    /**
     * Renames an existing asset by sending its id, type, projectId, catalogId and new title to
     * updateAsset; no metadata is set here, so Gson leaves it out of the payload if it stays null.
     */
    fun updateRecordingName(project: Project, recording: Recording, isProjectBeat: Boolean) {
        val context = App.getInstance().getCurrentReactContext()
        context?.let {
            val writableNativeArray = WritableNativeArray()
            val catalystInstance = context.getCatalystInstance()
            val asset = Asset().apply {
                id = recording.id.toInt()
                // Uses the same priority as updateProjectAssets: the beat flag, then the
                // recording's type, then PROJECT_RECORDING.
                type =
                    if (isProjectBeat) AssetType.PROJECT_BEAT.toString() else if (recording.type != null) recording.type else AssetType.PROJECT_RECORDING.toString()
                projectId = project.id.toInt()
                catalogId = recording.catalogId
                title = recording.name
            }
            val data = gson.toJson(asset)
            val jsonObject = JSONObject(data)

            writableNativeArray.pushMap(TullyJsonUtils.convertJsonToMap(jsonObject))
            catalystInstance.callFunction(RN_MODULE, "updateAsset", writableNativeArray)

            Log.e(TAGG, "updateRecordingName")
        }
    }

    /**
     * The annotation declares, for Java callers, that the JSONObject parsing below can throw
     * JSONException.
     */
    @Throws(JSONException::class)
    fun updateRecordingSequence(project: Project, recording: Recording, isProjectBeat: Boolean) {
        val context = App.getInstance().getCurrentReactContext()
        context?.let {
            val writableNativeArray = WritableNativeArray()
            val catalystInstance = context.getCatalystInstance()
            val asset = Asset().apply {
                id = recording.id.toInt()
                type =
                    if (isProjectBeat) AssetType.PROJECT_BEAT.toString() else if (recording.type != null) recording.type else AssetType.PROJECT_RECORDING.toString()
                projectId = project.id.toInt()
                catalogId = recording.catalogId
                title = recording.name
                // Carries the new position as orderId, plus the tid as localFileName; apart from
                // this, the payload matches updateRecordingName.
                metadata = AssetMetadata().apply {
                    this.orderId = recording.sequence
                    this.localFileName = recording.tid
                }
            }
            val data = gson.toJson(asset)
            val jsonObject = JSONObject(data)

            writableNativeArray.pushMap(TullyJsonUtils.convertJsonToMap(jsonObject))
            catalystInstance.callFunction(RN_MODULE, "updateAsset", writableNativeArray)

            Log.e(TAGG, "updateRecordingSequence")
        }
    }

    /**
     * The second argument is the project id; it is sent as project_id, whereas createLyrics uses
     * parentId.
     */
    fun updateLyrics(lyrics: Lyrics, id: String) {
        val context = App.getInstance().getCurrentReactContext()
        context?.let {
            val writableNativeArray = WritableNativeArray()
            val catalystInstance = context.getCatalystInstance()
            val dataMap = WritableNativeMap()
            // Both toInt calls are uncaught here, so a non-numeric lyrics id or project id throws
            // NumberFormatException before the call is made.
            dataMap.putInt("id", lyrics.id.toInt())
            dataMap.putString("content", lyrics.lyrics)
            dataMap.putInt("project_id", id.toInt())

            writableNativeArray.pushMap(dataMap)
            catalystInstance.callFunction(RN_MODULE, "updateLyrics", writableNativeArray)

            // The full lyric text is written to the log along with both ids.
            Log.e(TAGG, "updateLyrics - projectId ${id.toInt()} lyricId ${lyrics.id} lyric ${lyrics.lyrics} ")
        }
    }

    /**
     * Wraps a single id in a list, e.g. 7 becomes getMediaURLs([7]).
     */
    fun getMediaURL(id: Int){
        getMediaURLs(listOf(id))
    }

    /**
     * Sends all ids as one nested array, so JavaScript receives a single argument, e.g. [3, 8]
     * becomes [[3, 8]] and an empty list becomes [[]].
     */
    fun getMediaURLs(ids: List<Int>) {
        val context = App.getInstance().getCurrentReactContext()
        context?.let {
            val writableNativeArray = WritableNativeArray()
            val catalystInstance = context.getCatalystInstance()
            try {
                val writableArray = WritableNativeArray()
                for(number in ids){
                    writableArray.pushInt(number)
                }
                writableNativeArray.pushArray(writableArray)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            catalystInstance.callFunction(RN_MODULE, "getMediaURLs", writableNativeArray)

            Log.e(TAGG, "getMediaURLs - $ids")
        }
    }

    /**
     * Passes null instead of an empty array for the arguments, as getSelectedCatalogId does too.
     */
    fun getAccessToken(){
        val context = App.getInstance().getCurrentReactContext()
        context?.let {
            val catalystInstance = context.getCatalystInstance()
            catalystInstance.callFunction(RN_MODULE, "getAccessToken",null)

            Log.e(TAGG, "getAccessToken")
        }
    }

    /**
     * Sends the request with null arguments; like every method here, it returns nothing to its
     * caller.
     */
    fun getSelectedCatalogId(){
        val context = App.getInstance().getCurrentReactContext()
        context?.let {
            val catalystInstance = context.getCatalystInstance()
            catalystInstance.callFunction(RN_MODULE, "getSelectedCatalogId",null)

            Log.e(TAGG, "getSelectedCatalogId")
        }
    }
}
