/*
 * Base for studio player screens: it binds a player view, keeps the record and record-with-play
 * buttons in step with recording state, and turns their clicks into RecordUpdate or
 * RecordUpdateWithPlay actions for the action listener. Assigning playerView runs setup through
 * initControls, setListeners and observeVM, in that order. After that, updatePlayerState and the
 * fileLoaded overloads pass incoming state to hooks that do nothing here and that subclasses
 * override. Volume seek-bar animation goes to a lazily created helper, which destroy cancels.
 */
package com.qualera.tully.redesign.controller.studio.players

import android.view.View
import android.widget.ImageView

import com.qualera.tully.FirebaseDataModels.BeatAudio
import com.qualera.tully.FirebaseDataModels.Recording
import com.qualera.tully.R
import com.qualera.tully.Utils.ReactEventHelper
import com.qualera.tully.redesign.animation.VolumeSeekBarAnimation
import com.qualera.tully.redesign.common.hide
import com.qualera.tully.redesign.common.show
import com.qualera.tully.redesign.controller.AudioStatus
import com.qualera.tully.redesign.controller.BaseController
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.controller.studio.PlayerState

import org.json.JSONException

abstract class BasePlayerViewController(
    configuration: ControllerConfiguration,
    actionListener: ((VCAction) -> Unit)? = null
) : BaseController(configuration, actionListener) {

    protected var vRecordBtn: ImageView? = null
    protected var vRecordPlayBtn: ImageView? = null

    /**
     * Assigning a view, or null, reruns the whole setup chain, and the hooks already see the new
     * view stored in field.
     */
    var playerView: View? = null
        set(value) {
            field = value
            playerViewWithoutBeat = value?.findViewById(R.id.vspwb_player_without_beat)
            // initControls runs before setListeners so that record buttons a subclass assigns
            // there exist when the base click listeners attach; if they are still null, the safe
            // calls skip them.
            initControls()
            setListeners()
            observeVM()
        }

    var playerViewWithoutBeat: View? = null

    private val volumeSeekBarAnimationManager by lazy { VolumeSeekBarAnimation() }

    @Throws(JSONException::class)
    override fun destroy() {
        super.destroy()
        // The animator is cancelled after the base teardown; because the manager is lazy, it is
        // created here if it was never used.
        volumeSeekBarAnimationManager.cancelStartedAnimator()
    }

    open fun fileLoaded(fileLoadedRecording: FileLoadedRecording) {
        // Both fileLoaded overloads unwrap the action's payload into the matching update hook.
        updateByRecording(fileLoadedRecording.recording)
    }

    open fun fileLoaded(fileLoadedBeat: FileLoadedBeat) {
        updateByBeat(fileLoadedBeat.beatAudio)
    }

    fun setVolume(volume: Float) {
        // Scales a 0..1 fraction to a percent, truncating: 0.75f gives 75 and 0.999f gives 99.
        setVolume((volume * 100).toInt())
    }

    open fun updatePlayerState(playerState: PlayerState) {
        // Passes one PlayerState to the hooks in a fixed order, with volume first and the
        // recording buttons last.
        setVolume(playerState.volume)
        updateRepeatBtn(playerState.isRepeatTrack)
        playerProgress(playerState.audioProgress)
        updatePlayerUI(playerState.audioStatus)
        updateRecordingState(playerState.isRecording, playerState.isRecordingWithPlay)
    }

    open fun updateRecordingState(isRecording: Boolean, isWithPlaying: Boolean) {
        // While recording, only the button for the current mode stays enabled and activated; if
        // that button is null, nothing changes. When recording stops, both buttons are deactivated
        // and re-enabled.
        when (isRecording) {
            true -> {
                when (isWithPlaying) {
                    true -> {
                        // This event is sent on every call where both flags are true.
                        ReactEventHelper.sendEventAnalytics("Record_Play", null)
                        vRecordPlayBtn?.let {
                            it.isActivated = isRecording
                            disabledAllExcept(it)
                        }
                    }
                    false -> vRecordBtn?.let {
                        it.isActivated = isRecording
                        disabledAllExcept(it)
                    }
                }
            }
            false -> {
                vRecordBtn?.isActivated = isRecording
                vRecordPlayBtn?.isActivated = isRecording
                setEnabledAll()
            }
        }
    }

    private fun disabledAllExcept(view: View) {
        // Disabling first and then re-enabling the one view leaves it enabled, even though it is
        // one of the two buttons just disabled.
        setEnabledAll(false)
        view.isEnabled = true
    }

    private fun setEnabledAll(isEnabled: Boolean = true) {
        vRecordBtn?.isEnabled = isEnabled
        vRecordPlayBtn?.isEnabled = isEnabled
    }

    open fun updateRecordingPlayState(isRecording: Boolean) {
        // Changes only how the play button looks when activated, not which buttons are enabled.
        vRecordPlayBtn?.isActivated = isRecording
    }

    /**
     * Hooks that subclasses override; here they do nothing.
     */
    open fun initControls() {}
    open fun setListeners() {
        vRecordBtn?.setOnClickListener {
            actionListener?.invoke(RecordUpdate)
        }
        vRecordPlayBtn?.setOnClickListener {
            actionListener?.invoke(RecordUpdateWithPlay)
        }
    }

    open fun observeVM() {}
    open fun updateLooping(isLooping: Boolean) {}
    open fun updateByRecording(recording: Recording?) {}
    open fun updateByBeat(beatAudio: BeatAudio?) {}
    open fun updateRepeatBtn(isRepeatTrack: Boolean) {}
    open fun playerProgress(currentPosition: Int) {}
    open fun setVolume(volume: Int) {}
    open fun updatePlayerUI(audioStatus: AudioStatus) {}
    fun show() {
        playerView?.show()
    }

    fun hide() {
        playerView?.hide()
    }

    protected fun startShowingVolumeSeekAnimation(
        volumeBtn: View,
        animatedSeekBar: View,
        volumeSeekBarMaxWidth: Int,
        fontBtn: View?
    ) {
        volumeSeekBarAnimationManager.startShowingVolumeSeekAnimation(
            volumeBtn,
            animatedSeekBar,
            volumeSeekBarMaxWidth,
            fontBtn
        )
    }

    protected fun startHideVolumeTimer(volumeBtn: View, animatedSeekBar: View, fontBtn: View?) {
        volumeSeekBarAnimationManager.startHideVolumeTimer(
            volumeBtn,
            animatedSeekBar,
            fontBtn
        )
    }

    protected fun stopHideVolumeTimer() {
        volumeSeekBarAnimationManager.stopHideVolumeTimer()
    }
}
