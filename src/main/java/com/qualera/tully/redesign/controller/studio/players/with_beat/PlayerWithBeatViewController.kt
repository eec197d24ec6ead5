/*
 * Runs the shared controls of a studio player. Taps on its buttons become VCAction values sent to
 * actionListener. Playback status, position, volume, repeat and recording updates are shown back
 * on the buttons and the seek bar. Subclasses assign the view fields, and the lateinit ones must
 * be set before setListeners runs or it throws. Nullable buttons are simply skipped when unset.
 * The view model's network status enables or disables the rhyme and lyrics buttons, with its
 * callback registered in resume and unregistered in pause and destroy.
 */
package com.qualera.tully.redesign.controller.studio.players.with_beat

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import com.qualera.tully.FirebaseDataModels.BeatAudio
import com.qualera.tully.FirebaseDataModels.Recording
import com.qualera.tully.Utils.NetworkStatus
import com.qualera.tully.Utils.ReactEventHelper
import com.qualera.tully.Utils.Utils
import com.qualera.tully.redesign.common.getRecordingFile
import com.qualera.tully.redesign.controller.AudioStatus
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.controller.studio.players.BasePlayerViewController
import com.qualera.tully.redesign.controller.studio.players.MuteUpdate
import com.qualera.tully.redesign.controller.studio.players.PlayerToggle
import com.qualera.tully.redesign.controller.studio.players.RepeatUpdate
import com.qualera.tully.redesign.controller.studio.players.RhymeModeActivation
import com.qualera.tully.redesign.controller.studio.players.ShowBottomSheet
import com.qualera.tully.redesign.controller.studio.players.ShowLyricsBotAction
import com.qualera.tully.redesign.controller.studio.players.TextStyleToggle
import com.qualera.tully.redesign.controller.studio.players.VolumeToggle
import com.qualera.tully.redesign.dialogs.bottom_sheet.AudioCastBottomSheet
import com.qualera.tully.redesign.viewmodel.studio.MainStudioViewModel
import java.io.File
import org.koin.core.component.KoinComponent

abstract class PlayerWithBeatViewController(
    configuration: ControllerConfiguration,
    private val viewModel: MainStudioViewModel,
    actionListener: (VCAction) -> Unit
) : BasePlayerViewController(configuration, actionListener), KoinComponent {
    companion object {
        const val ACTION_FROM_IMPORT_BEAT = "ACTION_FROM_IMPORT_BEAT"
    }

    protected lateinit var sbTrackProgress: SeekBar
    protected lateinit var ivPlayBtn: ImageView
    protected lateinit var ivVolumeBtn: View
    protected lateinit var ivMuteBtn: View
    protected lateinit var ivRepeatBtn: View
    protected var ivRhymeModeBtn: View? = null
    protected var ivFontBtn: View ?= null
    protected var lyricsBotBtn: View? = null
    protected lateinit var audioCastButton: View
    protected lateinit var studioBtn: View
    protected lateinit var playerButton : View

    protected var viewTextStyle: View? = null
    /**
     * Holds the last volume passed to setVolume and stays null until the first call. It is sent in
     * VolumeToggle along with the volume button's window coordinates.
     */
    private var currentVolume: Int? = null

    override fun setListeners() {
        super.setListeners()

        ivPlayBtn.setOnClickListener { actionListener?.invoke(PlayerToggle) }
        ivVolumeBtn.setOnClickListener {
            val location = IntArray(2)
            // Fills location with the x and y of the button's top-left corner in window
            // coordinates.
            ivVolumeBtn.getLocationInWindow(location)
            actionListener?.invoke(VolumeToggle(currentVolume, location[0], location[1]))
        }
        ivMuteBtn.setOnClickListener { actionListener?.invoke(MuteUpdate) }
        ivRepeatBtn.setOnClickListener { actionListener?.invoke(RepeatUpdate) }
        ivFontBtn?.setOnClickListener {
            ReactEventHelper.sendEventAnalytics("Rich_Text", null)
            actionListener?.invoke(TextStyleToggle(true))
        }
        // Any status other than Available or Unavailable leaves both buttons as they are.
        viewModel.isNetworkAvailable.observe(configuration.viewLifecycleOwner){
            if (it == NetworkStatus.Available){
                ivRhymeModeBtn?.isEnabled = true
                lyricsBotBtn?.isEnabled = true
            }else if (it == NetworkStatus.Unavailable){
                ivRhymeModeBtn?.isEnabled = false
                lyricsBotBtn?.isEnabled = false
            }
        }

        audioCastButton.setOnClickListener {
            actionListener?.invoke(ShowBottomSheet(AudioCastBottomSheet.newInstance()))
        }

        // A direct connectivity check sets the starting enabled state until the observer above
        // reports a status.
        ivRhymeModeBtn?.isEnabled = Utils.isInternetAvailable(configuration.context)
        ivRhymeModeBtn?.setOnClickListener {v->
            ReactEventHelper.sendEventAnalytics("Rhyme_Mode", null)
            // The flag flips before the action is sent, so RhymeModeActivation carries the new
            // state. An inactive button sends true.
            v.isActivated = !v.isActivated
            actionListener?.invoke(RhymeModeActivation(v.isActivated))
        }

        lyricsBotBtn?.isEnabled = Utils.isInternetAvailable(configuration.context)
        lyricsBotBtn?.setOnClickListener {

            actionListener?.invoke(ShowLyricsBotAction)
        }

        playerButton.setOnClickListener {
            // The context must be an Activity, because this cast throws otherwise.
            Utils.hideKeyboard(configuration.context as Activity)
        }
    }

    override fun resume() {
        super.resume()
        viewModel.registerNetworkCallback()
    }

    override fun pause() {
        super.pause()
        viewModel.unregisterNetworkCallback()
    }

    override fun destroy() {
        super.destroy()
        viewModel.unregisterNetworkCallback()
    }

    override fun updatePlayerUI(audioStatus: AudioStatus) {
        super.updatePlayerUI(audioStatus)
        when (audioStatus) {
            // PREPARING counts as playing, so the play button shows as active before audio starts.
            AudioStatus.PLAYING, AudioStatus.PREPARING -> {
                ivPlayBtn.isActivated = true
            }

            AudioStatus.PAUSED -> {
                ivPlayBtn.isActivated = false
            }

            // Unlike PAUSED, STOPPED also moves the seek bar back to the start.
            AudioStatus.STOPPED -> {
                ivPlayBtn.isActivated = false
                sbTrackProgress.progress = 0
            }

            else -> {}
        }

    }

    override fun playerProgress(currentPosition: Int) {
        super.playerProgress(currentPosition)
        // The position must use the same unit as the max, which is set from duration below.
        // SeekBar clamps values above the max.
        sbTrackProgress.progress = currentPosition
    }

    override fun updateByRecording(recording: Recording?) {
        super.updateByRecording(recording)
        if (recording != null) {
            // With no known local path, this tries the file given by getRecordingFile. The path is
            // stored only if that file exists, and otherwise stays null.
            if (recording.localPath == null) {
                val file = recording.getRecordingFile()
                if (file.exists()) {
                    recording.localPath = file.absolutePath
                }
            }
            // The duration is measured from the file only when it is 0 and a non-empty path
            // exists. For example, duration 0 with a valid path gives the file's measured length,
            // while a nonzero duration is kept.
            if (recording.duration.toInt() == 0 && recording.localPath?.isNotEmpty() == true) {
                recording.duration = Utils.getDuration(File(recording.localPath))
            }
            // updateByBeat also sets the max, so whichever of the two runs last sets the seek
            // bar's range.
            sbTrackProgress.max = recording.duration.toInt()
        }
    }

    override fun updateByBeat(beatAudio: BeatAudio?) {

        super.updateByBeat(beatAudio)
        if (beatAudio != null) {
            if (beatAudio.duration.toInt() == 0 && beatAudio.localPath?.isNotEmpty() == true) {
                beatAudio.duration = Utils.getDuration(File(beatAudio.localPath))
            }
            sbTrackProgress.max = beatAudio.duration.toInt()
        }
    }


    override fun setVolume(volume: Int) {
        super.setVolume(volume)
        // The mute button is activated exactly when the volume is 0.
        ivMuteBtn.isActivated = volume == 0
        currentVolume = volume
    }

    override fun updateRepeatBtn(isRepeatTrack: Boolean) {
        super.updateRepeatBtn(isRepeatTrack)
        ivRepeatBtn.isActivated = isRepeatTrack
    }

    override fun updateRecordingState(isRecording: Boolean, isWithPlaying: Boolean) {
        super.updateRecordingState(isRecording, isWithPlaying)
        // Each call replaces the seek bar's touch listener. Returning isRecording consumes touches
        // only while recording.
        ivPlayBtn.isEnabled = !isRecording
        // Swallow seek touches while recording
        sbTrackProgress.setOnTouchListener { _, _ ->
            isRecording
        }
    }

    /**
     * This only sets the button's look, and unlike a tap it sends no RhymeModeActivation.
     */
    fun toggleRhymeModeInPlayer(activated: Boolean) {
        ivRhymeModeBtn?.isActivated = activated
    }
}
