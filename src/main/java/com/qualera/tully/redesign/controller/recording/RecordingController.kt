/*
 * Runs a native recorder through JNI. toggleRecording starts and stops it. A start writes to a
 * temp file in the cache directory and to an output path keyed by the current time. It also starts
 * a Handler loop that pushes amplitude and duration into the view model every 30 ms. If no project
 * id was given, that loop sends CreateProject once the duration reaches the minimum. A stop
 * cancels the loop, stops the native side, and flags an error if the take was shorter than the
 * minimum. fileCreated later looks for the key's .wav file and reports it with deltaStart.
 */
package com.qualera.tully.redesign.controller.recording

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.util.Log
import android.widget.Toast
import com.qualera.tully.Firebase.Constants
import com.qualera.tully.R
import com.qualera.tully.Utils.Utils
import com.qualera.tully.redesign.controller.BaseController
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.controller.studio.players.CreateProject
import com.qualera.tully.redesign.controller.studio.players.RecordingFileCreated
import com.qualera.tully.redesign.logs.TullyLogger
import com.qualera.tully.redesign.viewmodel.studio.BaseStudioViewModel
import java.io.File

class RecordingController(configuration: ControllerConfiguration,
                          private val viewModel: BaseStudioViewModel,
                          actionListener: (VCAction) -> Unit): BaseController(configuration, actionListener) {

    companion object {
        private const val RECORD_LIBRARY_NAME = "SuperRecorder"
        /**
         * The runnable compares getDurationNative() to this value with equality, and stopRecording
         * compares with less-than.
         */
        private const val RECORDING_MIN_DURATION = 1
        private const val AMPLITUDE_STEP_MILLIS = 30L

        /**
         * These are used when no AudioManager is available or it reports no value for the
         * property.
         */
        private const val DEFAULT_SAMPLE_RATE = 48000
        private const val DEFAULT_BUFFER_SIZE = 480
    }

    private val sampleRate: Int
    private val bufferSize: Int

    /**
     * The no-argument Handler is tied to the looper of the thread that constructs the controller,
     * and every tick runs there.
     */
    private val amplitudeHandler = Handler()
    // Polls the native recorder and reschedules itself every AMPLITUDE_STEP_MILLIS
    private val amplitudeRunnable: Runnable by lazy {
        Runnable {
            TullyLogger.log(this, "recording duration: ${getDurationNative()}")
            // This fires at most once per recording, because the flag is cleared right after and
            // set again only in startRecording.
            if (isNeedToCreateProject && getDurationNative() == RECORDING_MIN_DURATION) {
                actionListener.invoke(CreateProject.recordingAction())
                isNeedToCreateProject = false
            }

            viewModel.updateAmplitudeData(getAudioAmplitudeNative(), getDurationNative())
            amplitudeHandler.postDelayed(amplitudeRunnable, AMPLITUDE_STEP_MILLIS)
        }
    }

    private var isNeedToCreateProject = false
    private var deltaStart = 0
    private var projectId: String? = null
    private lateinit var recordingDir: File
    private lateinit var recordingKey: String

    var isRecording: Boolean = false

    private external fun startRecordingNative(sampleRate: Int,
                                              bufferSize: Int,
                                              recordingFilesDirPath: String,
                                              outputFile: String)

    private external fun stopRecordingNative()
    private external fun setVolumeNative(gain: Int)
    private external fun getAudioAmplitudeNative(): Float
    private external fun getDurationNative(): Int

    /**
     * A failed load is only logged. Any later call to an external function then throws
     * UnsatisfiedLinkError.
     */
    init {
        try {
            System.loadLibrary(RecordingController.RECORD_LIBRARY_NAME)
        } catch (e: UnsatisfiedLinkError) {
            Log.e("RECORDING_CONTROLLER", "load library error - $e")
        }

        val audioManager = configuration.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

        sampleRate = audioManager?.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toInt() ?: DEFAULT_SAMPLE_RATE
        bufferSize = audioManager?.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)?.toInt() ?: DEFAULT_BUFFER_SIZE
    }

    fun toggleRecording(isRecording: Boolean, projectId: String?, deltaStart: Int) {
        // The context is cast without a check, so it must be an Activity here.
        Utils.hideKeyboard(configuration.context as Activity)
        // A recording stopped already with the controller is not stopped again.
        val wasRecording = this.isRecording
        this.isRecording = isRecording
        if (isRecording) {
            this.deltaStart = deltaStart
            startRecording(projectId)
        } else if (wasRecording) {
            stopRecording()
        }
    }

    /**
     * This relies on recordingKey, so startRecording must have run first. The file name adds .wav
     * to the key, while the native side was given the path without an extension.
     */
    fun fileCreated() {
        val file = File(recordingDir, "$recordingKey.wav")

        if (file.exists()) {
            actionListener?.invoke(RecordingFileCreated(file, recordingKey, deltaStart))
        } else {
            Toast.makeText(configuration.context, R.string.file_not_found, Toast.LENGTH_SHORT).show()
        }
    }

    fun updateVolume(volume: Int) {
        // Gain changes made while not recording are dropped, not stored for the next take.
        if (isRecording) {
            setVolumeNative(volume)
        }
    }

    fun updateProject(projectId: String) {
        this.projectId = projectId
    }

    override fun stopped() {
        super.stopped()

        // When the lifecycle stops, an ongoing recording is ended and the minimum-duration check
        // still runs.
        if (isRecording) {
            isRecording = false
            stopRecording()
        }
    }

    private fun startRecording(projectId: String?) {
        this.projectId = projectId
        recordingDir = Utils.getDirectory(configuration.context, Constants.ASSET_FOLDER)
        // A null project id means the project is created mid-recording, by the runnable.
        isNeedToCreateProject = projectId == null

        if (!configuration.context.cacheDir.exists()) {
            configuration.context.cacheDir.mkdirs()
        }

        val recordingTempPath = configuration.context.cacheDir.absolutePath +
                                "/temp_" + System.currentTimeMillis() +
                                ".wav"
        // This timestamp is read separately from the temp-file one, so the two values can differ.
        recordingKey = System.currentTimeMillis().toString()
        val outputFile = File(recordingDir, recordingKey)

        // post only queues the first tick, so the runnable does not run inside this call.
        startAmplitudeHandler()
        startRecordingNative(sampleRate, bufferSize, recordingTempPath, outputFile.path)
    }

    private fun startAmplitudeHandler() {
        amplitudeHandler.post(amplitudeRunnable)
    }

    private fun stopRecording() {
        stopAmplitudeHandler()
        stopRecordingNative()
        // The duration is read after the native stop. The message appears only when the context is
        // an Activity that is not finishing, but the view model error is set in every short case.
        if (getDurationNative() < RECORDING_MIN_DURATION) {
            (configuration.context as? Activity)?.let {
                if (!it.isFinishing) {
                    Utils.showMessage(configuration.context,
                        configuration.getString(R.string.recording_error_duration_less_then_1sec),
                        null)
                }
            }
            viewModel.setRecordingError()
        }
    }

    private fun stopAmplitudeHandler() {
        amplitudeHandler.removeCallbacks(amplitudeRunnable)
    }
}
