/*
 * Holds recording state shared by studio view models: a project-in-progress flag, amplitude and
 * duration pairs, and an error flag. createRecordingModel builds a Recording from a newly written
 * file and its project, then sends it to the project's assets through ReactJSHelper.
 */
package com.qualera.tully.redesign.viewmodel.studio

import android.content.res.Resources
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.FirebaseDataModels.Recording
import com.qualera.tully.R
import com.qualera.tully.Utils.ReactJSHelper
import com.qualera.tully.Utils.Utils
import com.qualera.tully.redesign.controller.studio.players.RecordingFileCreated
import com.qualera.tully.redesign.model.asset.AssetType
import com.qualera.tully.redesign.viewmodel.BaseViewModel

abstract class BaseStudioViewModel : BaseViewModel() {

    val projectInProgress = MutableLiveData(false)

    private val _innerRecordingAmplitudeLiveData = MutableLiveData<Pair<Float?, Int?>>()
    val recordingAmplitudeLiveData: LiveData<Pair<Float?, Int?>> = _innerRecordingAmplitudeLiveData

    private val _innerRecordingError = MutableLiveData<Boolean>()
    val liveRecordingError: MutableLiveData<Boolean> = _innerRecordingError

    /**
     * Assigning value is setValue, which must run on the main thread; observers get the pair
     * (amplitude, recordingDuration).
     */
    fun updateAmplitudeData(amplitude: Float, recordingDuration: Int) {
        _innerRecordingAmplitudeLiveData.value = amplitude to recordingDuration
    }

    fun createRecordingModel(resources: Resources, project: Project?, recordingFileCreated: RecordingFileCreated): Recording{
        // With a null project the index is null, and the name is formatted with that null.
        val recordNameIndex = project?.increaseRecordingIndex()

        val recordingModel = Recording()
        recordingModel.projectId = project?.id
        recordingModel.name = resources.getString(R.string.recording_name_format, recordNameIndex)
        recordingModel.duration = Utils.getDuration(recordingFileCreated.recordingFile)
        recordingModel.deltaStart = recordingFileCreated.deltaStart.toLong()
        // String templates print null as "null", so project id "p1" gives "p1false" and a null
        // project gives "nullfalse".
        recordingModel.projectidis_mix = "${project?.id}false"
        recordingModel.size = recordingFileCreated.recordingFile.length()
        recordingModel.project_name = project?.project_name
        recordingModel.tid = recordingFileCreated.recordingFile.name
        recordingModel.sequence = 0
        recordingModel.type = AssetType.PROJECT_RECORDING.toString()
        recordingModel.localPath = recordingFileCreated.recordingFile.absolutePath
        recordingModel.id = recordingFileCreated.recordingKey
        // createdAt and modified_at each come from their own clock read, so they can differ by a
        // millisecond.
        recordingModel.createdAt = System.currentTimeMillis()
        recordingModel.modified_at = System.currentTimeMillis()

        // The asset update is sent only when there is a project; the model is returned either way.
        project?.let {
            ReactJSHelper().updateProjectAssets(it, recordingModel, false)
        }

        return recordingModel
    }

    /**
     * Nothing here resets the flag to false; it stays true until another caller changes it.
     */
    fun setRecordingError(){
        _innerRecordingError.value = true
    }
}
