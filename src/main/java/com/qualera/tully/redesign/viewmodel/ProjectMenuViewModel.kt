/*
 * Keeps lists of projects and beats for observers. The instance registers itself as the studio
 * callback when it is built and unregisters in onCleared. loadProjects and loadBeats only send
 * requests through ReactJSHelper. Results come back later through onProjectList and onBeatList,
 * which convert each model and post the list to LiveData. The other callbacks are ignored.
 */
package com.qualera.tully.redesign.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.reactlibrary.DriveModule
import com.reactlibrary.interfaces.StudioCallbacks
import com.reactlibrary.model.Asset
import com.reactlibrary.model.NewProject
import com.qualera.tully.FirebaseDataModels.BeatAudio
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.Utils.ReactJSHelper
import com.qualera.tully.redesign.conversion.Conversion

class ProjectMenuViewModel : BaseViewModel(), StudioCallbacks {

    private val _innerProjectsLiveData = MutableLiveData<List<Project>>()
    val projectsLiveData: LiveData<List<Project>> = _innerProjectsLiveData

    private val _innerBeatsLiveData = MutableLiveData<List<BeatAudio>>()
    val beatsLiveData: LiveData<List<BeatAudio>> = _innerBeatsLiveData

    /**
     * Registration happens once per instance, so every list delivered through the callback after
     * construction reaches this instance until onCleared removes it.
     */
    init {
        DriveModule.setStudioCallback(this)
    }

    fun loadProjects(){
        ReactJSHelper().getAllProjects(true)
    }

    fun loadBeats(){
        ReactJSHelper().getAllBeats(true)
    }

    override fun onCleared() {
        super.onCleared()

        // Unregistering here stops later callbacks from posting into a cleared view model.
        DriveModule.removeCallBack(this)
    }

    override fun onReceiveAccessToken(accessToken: String?) { }

    /**
     * A null or empty list still posts an empty list, so observers are cleared rather than left
     * showing earlier projects.
     */
    override fun onProjectList(projectList: ArrayList<NewProject>?) {

        val requestedList = mutableListOf<Project>()

        projectList?.let{
            if(it.isNotEmpty()){
                for (projectModel in it){
                    val project = Conversion.getProjectFromModel(projectModel)
                    requestedList.add(project)
                }
            }
        }

        // postValue, unlike setValue, may be called from any thread, and only the latest pending
        // value is delivered.
        _innerProjectsLiveData.postValue(requestedList)
    }

    override fun onRecordingList(recordingList: ArrayList<Asset>?) { }

    /**
     * Works like onProjectList: null or empty input posts an empty list, and otherwise each Asset
     * is converted in order.
     */
    override fun onBeatList(beatList: ArrayList<Asset>?) {
        val requestedList = mutableListOf<BeatAudio>()

        beatList?.let{

            if(beatList.isNotEmpty()){
                for (beatModel in it){
                    val beat = Conversion.getBeatFromModel(beatModel)
                    requestedList.add(beat)
                }
            }
        }

        _innerBeatsLiveData.postValue(requestedList)
    }

    override fun onLyricsList(lyricModelArrayList: ArrayList<Asset>?) { }

    override fun onProject(projectModel: NewProject?) { }

    override fun onReceiveSelectedCatalogId(catalogId: Int?) { }
}
