/*
 * Exposes a project's mixes and the beat list as LiveData fed by DriveModule callbacks.
 * Construction registers this instance as both the studio callback and the mix-assets callback,
 * and onCleared removes both. loadMixes and loadBeats only start requests through ReactJSHelper
 * and return nothing. The LiveData changes only inside the overridden callbacks, and every change
 * goes through postValue, so it works from any thread. Handlers that edit a single mix start from
 * the current value of innerLiveMixData, so they act only once a list has been set.
 */
package com.qualera.tully.redesign.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.reactlibrary.DriveModule
import com.reactlibrary.interfaces.MixAssetsCallback
import com.reactlibrary.interfaces.StudioCallbacks
import com.reactlibrary.model.Asset
import com.reactlibrary.model.NewProject
import com.qualera.tully.FirebaseDataModels.BeatAudio
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.Utils.ReactJSHelper
import com.qualera.tully.redesign.conversion.Conversion
import com.qualera.tully.redesign.firebase.models.Mix
import com.qualera.tully.redesign.model.asset.AssetType

class MultiTrackMenuViewModel : BaseViewModel(), StudioCallbacks, MixAssetsCallback {

    private val innerLiveMixData = MutableLiveData<List<Mix>>()
    @JvmField var liveMixData: LiveData<List<Mix>> = innerLiveMixData

    private val innerLiveBeatData = MutableLiveData<List<BeatAudio>>()
    @JvmField var liveBeatData: LiveData<List<BeatAudio>> = innerLiveBeatData

    init {
        DriveModule.setStudioCallback(this)
        DriveModule.setMixAssetsCallback(this)
    }

    fun loadMixes(project: Project) {
        val assetHelper = ReactJSHelper()
        assetHelper.getProjectAssets(project.id, true)
    }

    fun loadBeats() {
        ReactJSHelper().getAllBeats(true)
    }

    override fun onCleared() {
        super.onCleared()
        DriveModule.removeCallBack(this)
        DriveModule.removeMixCallback()
    }

    override fun onBeatList(beatList: ArrayList<Asset>) {
        val beats = mutableListOf<BeatAudio>()
        // Assets are converted in order, and an empty input posts an empty list that replaces the
        // previous beats.
        for (i in beatList.indices) {
            beats.add(Conversion.getBeatFromModel(beatList[i]))
        }
        innerLiveBeatData.postValue(beats)
    }


    override fun deleteAsset(id: String) {
        // filterNot builds a new list without that id. For example, removing b from [a, b, c]
        // posts [a, c], and nothing is posted when no mix list exists yet.
        val list = innerLiveMixData.value?.filterNot { it.id == id }
        list?.let { innerLiveMixData.postValue(list) }
    }

    override fun onRecordingList(recordingList: ArrayList<Asset>) {
        val mixList = mutableListOf<Mix>()
        for (i in recordingList.indices) {
            val mix: Mix = Conversion.getMixFromModel(recordingList[i])
            mixList.add(mix)
        }
        val mixesOnly: MutableList<Mix> = mutableListOf()
        // Only mixes whose isIs_mix is exactly true are kept, so both false and null are dropped.
        mixList.indices.forEach { index ->
            val isMix = mixList[index].isIs_mix
            if (isMix == true) {
                mixesOnly.add(mixList[index])
            }
        }
        innerLiveMixData.postValue(mixesOnly)

    }

    override fun updateAsset(asset: Asset) {
        val type = asset.type
        // Only assets whose type equals the PROJECT_MIX name are applied, and all others are
        // ignored.
        if (type == AssetType.PROJECT_MIX.name) {
            val liveData = innerLiveMixData.value
            // Matching mixes are renamed in place inside the current list, and the same list
            // instance is then reposted. The asset id is passed through toString before it is
            // compared with the mix id.
            liveData?.forEach {
                if (it.id == asset.id.toString()) {
                    it.name = asset.title
                }
            }
            innerLiveMixData.postValue(liveData)
        }

    }

    override fun updateProjectAssets(assets: List<Asset>) {
        val mixList = mutableListOf<Mix>()
        for (i in assets.indices) {
            val type = assets[i].type
            // The whole mix list is replaced by the PROJECT_MIX assets alone, and assets with a
            // null type are skipped.
            if (type != null && type == AssetType.PROJECT_MIX.toString()) {
                val mix: Mix = Conversion.getMixFromModel(assets[i])
                mixList.add(mix)
            }
        }
        innerLiveMixData.postValue(mixList)
    }

    override fun updateProjectAssetsWithFakeId(id: String, assets: Asset) {
        // Starts from the current list, or from an empty one, and edits it in place before
        // reposting.
        val tempList: MutableList<Mix> = (innerLiveMixData.value ?: mutableListOf()) as MutableList<Mix>
        var mixToReplace: Mix? = null
        if (tempList.isNotEmpty()) {
            // The scan covers the whole list, so if several mixes share the id, the last one found
            // is the one replaced.
            tempList.forEach {
                if (it.id == id) {
                    mixToReplace = it
                }
            }
            mixToReplace?.let {
                // The replacement is removed and reinserted at the same index, which keeps the
                // order. For example, a match at index 1 in [a, b, c] gives [a, b', c].
                val index = tempList.indexOf(it)
                tempList.remove(it)
                val updateData = Conversion.getMixFromModel(assets)
                tempList.add(index, updateData)
            }
        }
        // The list is posted even when nothing matched, which notifies observers again with
        // unchanged content.
        innerLiveMixData.postValue(tempList)
    }

    override fun updateProjectWithFile(id: String, file: Asset.AFile) {
        val tempList: MutableList<Mix> = (innerLiveMixData.value ?: mutableListOf()) as MutableList<Mix>
        var mixToReplace: Mix? = null
        if (tempList.isNotEmpty()) {
            tempList.forEach {
                if (it.id == id) {
                    mixToReplace = it
                }
            }
            mixToReplace?.let {
                val index = tempList.indexOf(it)
                tempList.remove(it)
                // Conversion combines the found mix with the file to build the replacement.
                // Otherwise this follows the same flow as updateProjectAssetsWithFakeId.
                val updateData = Conversion.setFileAssetToAsset(it, file)
                tempList.add(index, updateData)
            }
        }
        innerLiveMixData.postValue(tempList)
    }

    /**
     * The remaining callbacks are not used by this ViewModel and do nothing.
     */
    override fun onProject(projectModel: NewProject) {
    }

    override fun onProjectList(projectList: ArrayList<NewProject>) {
    }

    override fun onReceiveAccessToken(accessToken: String?) {
    }

    override fun onReceiveSelectedCatalogId(catalogId: Int?) {
    }


    override fun onLyricsList(lyricModelArrayList: ArrayList<Asset>) {
    }

}
