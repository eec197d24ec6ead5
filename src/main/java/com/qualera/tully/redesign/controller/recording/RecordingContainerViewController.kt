/*
 * Drives a recording panel: its sound bar, amplitude visualizer and time labels follow the view
 * model's amplitude LiveData while the panel is shown. Assigning containerView binds the child
 * views. show() then starts observing and resets the display. hide() hides the panel, drops the
 * observers and clears the visualizer. containerView must be assigned before show() or hide()
 * runs, because both touch the lateinit views, which would otherwise throw
 * UninitializedPropertyAccessException.
 */
package com.qualera.tully.redesign.controller.recording

import android.view.View
import android.widget.TextView
import com.qualera.tully.CustomView.RedRecorderVisualizerView
import com.qualera.tully.CustomView.SoundProgressBar
import com.qualera.tully.R
import com.qualera.tully.Utils.Percent
import com.qualera.tully.Utils.Utils
import com.qualera.tully.redesign.common.hide
import com.qualera.tully.redesign.common.observeByLambda
import com.qualera.tully.redesign.common.show
import com.qualera.tully.redesign.controller.BaseController
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.viewmodel.studio.BaseStudioViewModel

class RecordingContainerViewController(configuration: ControllerConfiguration,
                                       private val viewModel: BaseStudioViewModel): BaseController(configuration) {

    private lateinit var spbRecordingSound: SoundProgressBar
    private lateinit var visualizerView: RedRecorderVisualizerView
    private lateinit var tvStartTime: TextView
    private lateinit var tvEndTime: TextView

    /**
     * A non-null assignment rebinds every lateinit view from the new container. Assigning null
     * keeps the views bound earlier.
     */
    var containerView: View? = null
    set(newValue) {
        field = newValue

        newValue?.let {
            initControls(it)
        }
    }

    /**
     * This one Percent instance is changed on each amplitude update and handed to the sound bar.
     */
    private val percentObject = Percent(0)


    fun show() {
        startRecording()
        containerView?.show()
    }

    fun hide() {
        containerView?.hide()
        stopRecording()
    }

    private fun startRecording() {
        // Each call to show() registers the observer, which hide() removes; the last take's values
        // it is handed at once are cleared below.
        observeRecordingLiveData()

        // Only the end label changes while recording, so the start label stays at zero for the
        // whole take.
        tvStartTime.text = Utils.formatAudioTime(0)
        tvEndTime.text = Utils.formatAudioTime(0)
        visualizerView.clear()
    }

    private fun stopRecording() {
        // This removes every observer that this lifecycle owner has on the amplitude LiveData, not
        // only the one added by observeRecordingLiveData.
        viewModel.recordingAmplitudeLiveData.removeObservers(configuration.viewLifecycleOwner)
        visualizerView.clear()
    }

    private fun initControls(view: View) {
        spbRecordingSound = view.findViewById(R.id.recording_progress_PD)
        visualizerView = view.findViewById(R.id.recording_visualize_PD)
        tvStartTime = view.findViewById(R.id.recording_time_start_PD)
        tvEndTime = view.findViewById(R.id.recording_time_end_PD)
    }

    private fun observeRecordingLiveData() {
        viewModel.recordingAmplitudeLiveData.observeByLambda(configuration.viewLifecycleOwner) { (amplitude, duration) ->
            percentObject.setPercent((amplitude ?: 0f) * 100)
            spbRecordingSound.setCurrentValue(percentObject)
            visualizerView.addAmplitude(amplitude)

            // Duration is multiplied by 1000 before formatting, so 3 becomes 3000 and a null
            // duration shows as zero.
            tvEndTime.text = Utils.formatAudioTime(((duration ?: 0) * 1000).toLong())
        }
    }
}
