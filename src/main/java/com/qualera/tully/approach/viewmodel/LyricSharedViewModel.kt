/*
 * Keeps local lyric data in step with Drive studio and asset events. Registered as both callbacks
 * at construction, it reacts only to project deletion and to temporary ids being replaced by real
 * ones; every other callback is a no-op. Each reaction hands work to LyricSource on an IO
 * coroutine in viewModelScope, with failures swallowed by runCatching. Registration in init is
 * paired with removal in onCleared.
 */
package com.qualera.tully.approach.viewmodel

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.reactlibrary.DriveModule
import com.reactlibrary.interfaces.AssetsCallbacks
import com.reactlibrary.interfaces.StudioCallbacks
import com.reactlibrary.model.Asset
import com.reactlibrary.model.NewProject
import com.qualera.tully.Utils.ReactJSHelper
import com.qualera.tully.approach.data.LyricSource
import com.qualera.tully.approach.utils.toIntSafely
import com.qualera.tully.redesign.conversion.Conversion
import com.qualera.tully.redesign.viewmodel.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LyricSharedViewModel(
    private val lyricSource: LyricSource
) : BaseViewModel(), AssetsCallbacks, StudioCallbacks {

    init {
        // Registered at construction, so Drive studio and asset events reach this instance until
        // it is cleared.
        DriveModule.setStudioCallback(this)
        DriveModule.setAssetsCallback(this)
    }

    override fun onCleared() {
        super.onCleared()
        // Undoes both registrations from init, so Drive events stop reaching this instance once it
        // is cleared.
        DriveModule.removeCallBack(this)
        DriveModule.removeAssetCallBack(this)
    }

    /**
     * Asks LyricSource for a token, then the helper for the selected catalog id; the returned
     * value is not used here.
     */
    fun fetchToken() {
        lyricSource.fetchToken()
        ReactJSHelper().getSelectedCatalogId()
    }

    override fun onProjectList(projectList: java.util.ArrayList<NewProject>?) {}
    override fun onLyricsList(lyricModelArrayList: java.util.ArrayList<Asset>?) {}
    override fun onRecordingList(recordingList: java.util.ArrayList<Asset>?) {}
    override fun onBeatList(beatList: java.util.ArrayList<Asset>?) {}
    override fun setNewProject(project: NewProject?) {}
    override fun updateProject(project: NewProject?) {}
    override fun updateProjectAssets(assets: List<Asset>?) {}
    override fun updateAssets(asset: Asset?) {}
    override fun updateAssetName(asset: Asset?) {}
    override fun onProject(projectModel: NewProject?) {}
    override fun deleteProjectAsset(id: String?, error: String?) {}
    override fun onReceiveSelectedCatalogId(catalogId: Int?) {}
    override fun onReceiveAccessToken(accessToken: String?) {}
    override fun updateAssetWithFile(id: String?, file: Asset.AFile?) {}

    override fun updateAssetWithFakeId(id: String?, asset: Asset?) {}

    override fun updateProjectWithFakeId(id: String?, project: NewProject?) {
        // Parsed from the string id so it can be compared with the integer project id: for
        // example, id "42" with project id 57 syncs 42 to 57, while project id 42 does nothing.
        val oldId = id?.toIntSafely()
        val newId = project?.id

        // Only sync if we have valid IDs and they are different
        if (oldId != null && newId != null && oldId != newId) {
            Log.e(TAGG, "updateProjectWithFakeId - oldId $id / newId $newId")
            viewModelScope.launch(Dispatchers.IO) {
                // Any exception from the sync is discarded, so a failed sync is neither reported
                // nor retried.
                runCatching {
                    lyricSource.syncProjectFakeId(oldId, newId)
                }
            }
        }
    }

    override fun updateLyricsWithFakeId(id: String?, asset: Asset?) {
        // The lyrics id is also a string, so both ids are parsed to Int before they are compared.
        val lyrics = Conversion.getLyricsFromModel(asset)
        val oldId = id?.toIntSafely()
        val newId = lyrics?.id?.toIntSafely()

        // Only sync if we have valid IDs and they are different
        if (oldId != null && newId != null && oldId != newId) {
            Log.e(TAGG, "updateLyricsWithFakeId - oldId $id / newId $newId")
            viewModelScope.launch(Dispatchers.IO) {
                runCatching {
                    lyricSource.syncLyricsFakeId(oldId, newId)
                }
            }
        }
    }

    override fun deleteProject(id: String?) {
        Log.e(TAGG, "deleteProject - Id $id")
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // A null id deletes nothing, although the log line above still prints it.
                id?.let {
                    val pId = id.toIntSafely()
                    lyricSource.deleteProject(pId)
                }
            }
        }
    }

    /**
     * Wipes all local lyric data in the background; the call returns at once, and callers cannot
     * wait for the wipe to finish.
     */
    fun cleanData() {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                lyricSource.deleteAllData()
            }
        }
    }

    companion object {
        /**
         * Log tag shared by the Drive event handlers above.
         */
        private const val TAGG = "REACT_UPDATE_SHARED_VM"
    }
}
