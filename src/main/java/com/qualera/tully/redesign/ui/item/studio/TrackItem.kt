/*
 * Binds one mixer track row in a recycler list. It fills the row from a TrackModel and a
 * TrackPlayerState and turns taps, volume drags and loop-range drags into calls to the constructor
 * callbacks, which receive the adapter position. onBind wires every listener and paints the whole
 * state, while populatePayLoad repaints only the views named by the payload keys that
 * getChangePayload collects by comparing the model and state with a newer item. Taps change the
 * TrackPlayerState in place first and then read it back to set view flags. Loop bounds are
 * converted between track times and the 0 to 100 percentage scale shared by the range slider and
 * the wave view.
 */
package com.qualera.tully.redesign.ui.item.studio

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener
import com.qualera.tully.R
import com.qualera.tully.Utils.Utils
import com.qualera.tully.redesign.adapter.recycler.standart.RecyclerAdapter.ViewHolder
import com.qualera.tully.redesign.animation.VolumeSeekBarAnimation
import com.qualera.tully.redesign.common.px
import com.qualera.tully.redesign.common.hide
import com.qualera.tully.redesign.common.show
import com.qualera.tully.redesign.controller.tracks.TrackPlayerState
import com.qualera.tully.redesign.listeners.SimpleSeekBarChangeListener
import com.qualera.tully.redesign.model.studio.TrackModel
import com.qualera.tully.redesign.ui.item.BaseItem
import android.widget.TextView
import com.qualera.tully.CustomView.CatRangeSeekbar
import com.qualera.tully.wave.CatWaveView

class TrackItem(
    private val id: String?,
    val trackModel: TrackModel,
    val trackPlayerState: TrackPlayerState,
    private val updateVolume: (id: Int, progress: Int) -> Unit,
    private val updateSolo: (id: Int, volume: Int) -> Unit,
    private val playOneTrack: (id: Int) -> Unit,
    private val updateDynamicDeltas: (id: Int, startTime: Long, endTime: Long) -> Unit,
    private val shareRecording: (position: Int) -> Unit,
    private val deleteRecording: (position: Int) -> Unit,
    private val renameRecording: (position: Int) -> Unit,
    private val selectedRecording: (position: Int) -> Unit
) : BaseItem() {

    companion object {
        /**
         * Upper end of the percentage scale given to the wave view, so a track end maps to 100 and
         * its start to 0.
         */
        private const val PROGRESS_MAX_VALUE = 100f
        /**
         * Width handed to the volume seek bar animation, turned into pixels through px.
         */
        private const val VOLUME_SEEK_WIDTH_DP = 100
        private const val TAGG = "MIXER_TOPPER_ITEM"

        /**
         * Keys exchanged between getChangePayload and populatePayLoad; each key tells
         * populatePayLoad which views to refresh.
         */
        object Payload {
            const val ARG_IS_PLAYING = "is_playing"
            const val ARG_IS_SINGLE_TRACK_PLAYING = "is_single"
            const val ARG_SOLO = "solo"
            const val ARG_VOLUME = "volume"
            const val ARG_PROGRESS = "progress"
            const val ARG_LOOP_PROGRESS = "loop_progress"
            const val ARG_WAVES = "waves"
            const val ARG_NAME = "name"
            const val ARG_DURATION = "duration"
            const val ARG_DELTA_START = "delta_start"
        }
    }

    /**
     * Created on first use and kept for the life of this item, so the hide timer started on touch
     * release is the one stopped on the next touch.
     */
    private val volumeSeekBarAnimationManager by lazy {
        VolumeSeekBarAnimation()
    }

    override val layoutId: Int = R.layout.item_track
    override val swipeLayoutId: Int = R.id.it_main_layout
    /**
     * Falls back to an empty string when the model has no id, so all such rows share one swipe
     * key.
     */
    override val swipeItemId: String = trackModel.id ?: ""

    override fun bindSwipeHelper(viewBinderHelper: ViewBinderHelper, holder: ViewHolder) {
        super.bindSwipeHelper(viewBinderHelper, holder)
        // The cast requires the root of R.layout.item_track to be a SwipeRevealLayout; the helper
        // keys its open or closed state by swipeItemId.
        viewBinderHelper.bind(holder.itemView as SwipeRevealLayout, swipeItemId)
    }

    override fun onBind(holder: ViewHolder) {
        super.onBind(holder)

        Log.e(TAGG, "onBind")
        val rootItemView = holder.itemView

        // The delete action is hidden only for a main beat that is also flagged to block deletion;
        // every other row shows it.
        if (trackModel.isMainBeat && trackModel.isNeedToStopDelete) {
            rootItemView.findViewById<View>(R.id.widget_delete).hide()
        } else {
            rootItemView.findViewById<View>(R.id.widget_delete).show()
        }
        rootItemView.findViewById<View>(R.id.widget_share).setOnClickListener {
            shareRecording(holder.adapterPosition)
        }
        rootItemView.findViewById<View>(R.id.widget_delete).setOnClickListener {
            deleteRecording(holder.adapterPosition)
        }

        // A clickable, focusable container consumes taps in its own area instead of letting them
        // reach the views behind it.
        rootItemView.findViewById<View>(R.id.it_volume_container).isClickable = true
        rootItemView.findViewById<View>(R.id.it_volume_container).isFocusable = true
        // Runs on every bind, so selectedRecording is told the current selection, or -1, each time
        // the row is rebound.
        itemSelectionChange(holder, rootItemView.isSelected)

        organizeTrackMenu(rootItemView)
        implementVolumeListeners(holder)

        // Setting progress here does not reach updateVolume, because the seek bar listener
        // forwards only changes made by the user.
        rootItemView.findViewById<SeekBar>(R.id.it_volume_seek_bar).progress = trackPlayerState.volume
        rootItemView.findViewById<ImageView>(R.id.it_mute_btn).isActivated = trackPlayerState.isMuted
        rootItemView.findViewById<ImageView>(R.id.it_volume_btn).isActivated = trackPlayerState.isMuted
        rootItemView.findViewById<ImageView>(R.id.it_mute_btn).setOnClickListener {
            val isMuted =
                trackPlayerState.apply {
                    // Stops this track's single playback first by clicking its play button, so
                    // muting never leaves it playing alone. During the whole mix that button is
                    // hidden, and muting leaves the mix playing.
                    if (rootItemView.findViewById<View>(R.id.it_play_btn).run { isActivated && visibility == View.VISIBLE }) {
                        rootItemView.findViewById<View>(R.id.it_play_btn).performClick()
                    }
                    toggleMute()
                }.isMuted
            it.isActivated = isMuted
            rootItemView.findViewById<ImageView>(R.id.it_volume_btn).isActivated = isMuted
            rootItemView.findViewById<SeekBar>(R.id.it_volume_seek_bar).progress = trackPlayerState.volume
            updateVolume(holder.adapterPosition, trackPlayerState.volume)
        }

        // Flips solo, then reports the row position when solo is now on and -1 when it is off,
        // together with the current volume.
        rootItemView.findViewById<View>(R.id.it_solo_btn).setOnClickListener {
            trackPlayerState.toggleSolo()
            it.isActivated = trackPlayerState.isSolo
            updateSolo(
                if (trackPlayerState.isSolo) holder.adapterPosition else -1,
                trackPlayerState.volume
            )
        }

        rootItemView.findViewById<TextView>(R.id.it_name).text = trackModel.name
        // Renaming works only on a selected row; on an unselected row the tap does nothing here.
        rootItemView.findViewById<TextView>(R.id.it_name).setOnClickListener {
            if (rootItemView.isSelected) {
                renameRecording(holder.adapterPosition)
            }
        }
        // While looping, the end label shows the loop end instead of the track end, or a time of 0
        // if no loop progress is stored.
        rootItemView.findViewById<TextView>(R.id.it_track_end_time).text =
            Utils.formatAudioTime(
                if (!trackPlayerState.isLooping) {
                    trackModel.trackEndTime
                } else {
                    trackPlayerState.loopProgress?.endLoopTime ?: 0L
                }
            )
        // A missing waveform is drawn from an empty array instead of being left with the previous
        // row's data.
        rootItemView.findViewById<CatWaveView>(R.id.it_waves).setRawData(trackModel.waves ?: ByteArray(0))

        updateProgress(rootItemView)
        rootItemView.findViewById<TextView>(R.id.it_progress_label).text = Utils.formatAudioTime(trackModel.deltaStart)
        // The state is toggled first, but trackId is taken from the button's old activated flag
        // before it is overwritten: an active button yields -1 to stop single playback, an idle
        // one yields this row's position.
        rootItemView.findViewById<View>(R.id.it_play_btn).setOnClickListener {
            trackPlayerState.toggleSinglePlaying()
            val trackId = if (rootItemView.findViewById<View>(R.id.it_play_btn).isActivated) -1 else holder.adapterPosition
            rootItemView.findViewById<View>(R.id.it_play_btn).isActivated = trackPlayerState.isSingleTrackPlaying
            playOneTrack(trackId)
        }

        updateLoop(holder)
        updateSoloIcon(rootItemView)

        // The loop state receives the track's start offset and end time as defaults, then
        // updateLoop redraws the range and reports the new bounds.
        rootItemView.findViewById<View>(R.id.it_loop_btn).setOnClickListener {
            trackPlayerState.toggleLoop(
                holder.adapterPosition,
                trackModel.deltaStart,
                trackModel.trackEndTime
            )
            updateLoop(holder)
        }

        // Restores a stored loop into the range slider as percentages; with deltaStart 5000 and
        // duration 20000, a loop start of 10000 becomes 25.
        trackPlayerState.loopProgress?.run {
            rootItemView.findViewById<CatRangeSeekbar>(R.id.it_loop_range).setMinStartValue(reverseCalculateTimeForLoop(startLoopTime.toFloat()))
            rootItemView.findViewById<CatRangeSeekbar>(R.id.it_loop_range).setMaxStartValue(reverseCalculateTimeForLoop(endLoopTime.toFloat()))
            rootItemView.findViewById<CatRangeSeekbar>(R.id.it_loop_range).apply()
        }
    }

    /**
     * Each key refreshes only its own views, so one payload holding several keys may call
     * updateProgress more than once.
     */
    override fun populatePayLoad(holder: ViewHolder, data: MutableList<String>) {
        super.populatePayLoad(holder, data)
        Log.e(TAGG, "populatePayLoad - " + id + " / " + data)
        val rootItemView = holder.itemView

        if (data.contains(Payload.ARG_NAME)) {
            rootItemView.findViewById<TextView>(R.id.it_name).text = trackModel.name
        }

        if (data.contains(Payload.ARG_WAVES)) {
            rootItemView.findViewById<CatWaveView>(R.id.it_waves).setRawData(trackModel.waves ?: ByteArray(0))
        }

        if (data.contains(Payload.ARG_PROGRESS)) {
            updateProgress(rootItemView)
        }

        // A changed duration moves the end label and can change where the progress falls, so both
        // are refreshed.
        if (data.contains(Payload.ARG_DURATION)) {
            rootItemView.findViewById<TextView>(R.id.it_track_end_time).text =
                Utils.formatAudioTime(trackModel.trackEndTime)
            updateProgress(rootItemView)
        }

        if (data.contains(Payload.ARG_DELTA_START)) {
            rootItemView.findViewById<TextView>(R.id.it_track_end_time).text =
                Utils.formatAudioTime(trackModel.trackEndTime)
            updateProgress(rootItemView)
        }

        // Volume and both mute indicators are redrawn together because the mute flags follow the
        // state after a volume change.
        if (data.contains(Payload.ARG_VOLUME)) {
            rootItemView.findViewById<SeekBar>(R.id.it_volume_seek_bar).progress = trackPlayerState.volume
            rootItemView.findViewById<ImageView>(R.id.it_mute_btn).isActivated = trackPlayerState.isMuted
            rootItemView.findViewById<ImageView>(R.id.it_volume_btn).isActivated = trackPlayerState.isMuted
        }

        // Both playing flags feed the same menu layout, so either key rebuilds the play and solo
        // buttons.
        if (data.contains(Payload.ARG_IS_PLAYING)) {
            organizeTrackMenu(rootItemView)
        }

        if (data.contains(Payload.ARG_IS_SINGLE_TRACK_PLAYING)) {
            organizeTrackMenu(rootItemView)
        }

        if (data.contains(Payload.ARG_SOLO)) {
            updateSoloIcon(rootItemView)
        }

        if (data.contains(Payload.ARG_LOOP_PROGRESS)) {
            updateLoop(holder)
        }
    }

    /**
     * Shows the player controls only for the selected row and reports the selected position, or -1
     * when the row is deselected.
     */
    override fun itemSelectionChange(holder: ViewHolder, selected: Boolean) {
        super.itemSelectionChange(holder, selected)
        selectedRecording(if (selected) holder.adapterPosition else -1)
        val widget = holder.itemView.findViewById<View>(R.id.it_track_audio_player_container)
        if (selected) {
            widget.show()
        } else {
            widget.hide()
        }
    }

    /**
     * The new item receives the same model, state and callback references, so a change made
     * through either item's state is seen by both.
     */
    override fun copy(): BaseItem {
        return TrackItem(
            id,
            trackModel,
            trackPlayerState,
            updateVolume,
            updateSolo,
            playOneTrack,
            updateDynamicDeltas,
            shareRecording,
            deleteRecording,
            renameRecording,
            selectedRecording
        )
    }

    /**
     * Compares the id passed to the constructor, not trackModel.id; the unchecked cast throws if
     * the other item is not a TrackItem.
     */
    override fun areItemsTheSame(item: BaseItem): Boolean {
        return (item as TrackItem).id == id
    }

    /**
     * Equal only when the base check passes and both the model and the player state compare equal.
     */
    override fun areContentsTheSame(item: BaseItem): Boolean {
        return super.areContentsTheSame(item) &&
                trackModel == (item as TrackItem).trackModel &&
                trackPlayerState == item.trackPlayerState
    }

    /**
     * A non-TrackItem only gets the base keys; otherwise the model and the state each add their
     * own keys to the same list.
     */
    override fun getChangePayload(otherItem: BaseItem): MutableList<String> {
        val payload = super.getChangePayload(otherItem)
        val newItem = otherItem as? TrackItem ?: return payload
        trackModel.calculatePayload(payload, newItem.trackModel)
        trackPlayerState.calculatePayload(payload, newItem.trackPlayerState)
        return payload
    }

    /**
     * The play button is active only while playing a single track, hidden during whole-file
     * playback and shown otherwise; solo appears only during whole-file playback.
     */
    private fun organizeTrackMenu(rootItemView: View) {
        rootItemView.findViewById<View>(R.id.it_play_btn).isActivated =
            if (trackPlayerState.isPlaying) {
                trackPlayerState.isSingleTrackPlaying
            } else {
                false
            }

        if (trackPlayerState.isPlaying) {
            if (trackPlayerState.isAllFilePlaying) {
                rootItemView.findViewById<View>(R.id.it_play_btn).hide()
            } else {
                rootItemView.findViewById<View>(R.id.it_play_btn).show()
            }
        } else {
            rootItemView.findViewById<View>(R.id.it_play_btn).show()
        }

        if (trackPlayerState.isPlaying && trackPlayerState.isAllFilePlaying) {
            rootItemView.findViewById<View>(R.id.it_solo_btn).show()
        } else {
            rootItemView.findViewById<View>(R.id.it_solo_btn).hide()
        }

        rootItemView.findViewById<View>(R.id.it_solo_btn).isActivated = trackPlayerState.isSolo
    }

    private fun updateSoloIcon(rootItemView: View) {
        rootItemView.findViewById<View>(R.id.it_solo_btn).isActivated = trackPlayerState.isSolo
    }

    /**
     * Skips the update when muted, when not playing this track alone, or when looping with
     * progress outside the loop; the loop check needs loopProgress to be set whenever isLooping is
     * true.
     */
    private fun updateProgress(rootItemView: View) {
        if (trackPlayerState.isMuted) {
            return
        }

        if (!trackPlayerState.isSingleTrackPlaying) {
            return
        }

        val progress = trackPlayerState.progress

        // The bounds are excluded as well, so a progress equal to the loop start or end leaves the
        // views unchanged.
        if (trackPlayerState.isLooping && (
                    progress <= trackPlayerState.loopProgress!!.startLoopTime || progress >= trackPlayerState.loopProgress!!.endLoopTime
                    )
        ) {
            return
        }

        // The label is clamped to the track: with deltaStart 5000 and trackEndTime 25000, a
        // progress of 3000 shows 5000 and 30000 shows 25000.
        rootItemView.findViewById<TextView>(R.id.it_progress_label).text = Utils.formatAudioTime(
            when {
                progress < trackModel.deltaStart -> trackModel.deltaStart
                progress > trackModel.trackEndTime -> trackModel.trackEndTime
                else -> progress.toLong()
            }
        )

        // The wave position uses the same clamps, mapped to 0 before the track and to
        // PROGRESS_MAX_VALUE after it.
        rootItemView.findViewById<CatWaveView>(R.id.it_waves).setProgress(
            when {
                progress < trackModel.deltaStart -> 0f
                progress > trackModel.trackEndTime -> PROGRESS_MAX_VALUE
                else -> {
                    (progress - trackModel.deltaStart) / trackModel.duration * PROGRESS_MAX_VALUE
                }
            }
        )
    }

    /**
     * The volume button slides the seek bar open; touching the bar stops the hide timer and
     * releasing it restarts the timer for both views.
     */
    private fun implementVolumeListeners(holder: ViewHolder) {
        val volumeButton = holder.itemView.findViewById<ImageView>(R.id.it_volume_btn)
        val volumeSeekBar = holder.itemView.findViewById<SeekBar>(R.id.it_volume_seek_bar)
        val muteButton = holder.itemView.findViewById<ImageView>(R.id.it_mute_btn)
        volumeButton.setOnClickListener {
            volumeSeekBarAnimationManager.startShowingVolumeSeekAnimation(
                it,
                volumeSeekBar,
                VOLUME_SEEK_WIDTH_DP.px
            )
        }
        volumeSeekBar.setOnSeekBarChangeListener(
            object : SimpleSeekBarChangeListener() {
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    super.onStartTrackingTouch(seekBar)
                    volumeSeekBarAnimationManager.stopHideVolumeTimer()
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    super.onStopTrackingTouch(seekBar)
                    volumeSeekBarAnimationManager.startHideVolumeTimer(volumeButton, volumeSeekBar)
                }

                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    super.onProgressChanged(seekBar, progress, fromUser)
                    // Only user drags are forwarded, so progress set in code during binding or
                    // muting does not call updateVolume again.
                    if (fromUser) {
                        trackPlayerState.apply {
                            volume = progress
                        }
                        muteButton.isActivated = trackPlayerState.isMuted
                        volumeButton.isActivated = trackPlayerState.isMuted
                        // Mute indicators are redrawn from the state after the new volume is
                        // stored, so they follow whatever the state derives from it.
                        updateVolume(holder.adapterPosition, progress)
                    }
                }
            }
        )
    }

    /**
     * While looping, this attaches the range listener, shows the slider, draws the loop on the
     * wave and reports the loop bounds through updateDynamicDeltas on every call, including each
     * bind.
     */
    private fun updateLoop(holder: ViewHolder) {
        Log.e(TAGG, "updateLoop")
        val rootItemView = holder.itemView
        if (trackPlayerState.isLooping) {
            rootItemView.findViewById<CatRangeSeekbar>(R.id.it_loop_range).setOnRangeSeekbarChangeListener(SeekBarChangeListener(holder))
            rootItemView.findViewById<View>(R.id.it_loop_btn).isActivated = true
            rootItemView.findViewById<CatRangeSeekbar>(R.id.it_loop_range).show()
            rootItemView.findViewById<CatWaveView>(R.id.it_waves).setLoop(true)
            rootItemView.findViewById<CatWaveView>(R.id.it_waves).setLoopProgress(
                reverseCalculateTimeForLoop(trackPlayerState.loopProgress!!.startLoopTime.toFloat()),
                reverseCalculateTimeForLoop(trackPlayerState.loopProgress!!.endLoopTime.toFloat())
            )

            // The position stored in loopProgress is sent, not the current adapter position.
            updateDynamicDeltas(
                trackPlayerState.loopProgress!!.position,
                trackPlayerState.loopProgress!!.startLoopTime,
                trackPlayerState.loopProgress!!.endLoopTime
            )
        } else {
            // Removing the listener keeps the range reset below from being reported as a loop
            // change.
            rootItemView.findViewById<CatRangeSeekbar>(R.id.it_loop_range).setOnRangeSeekbarChangeListener(null);
            rootItemView.findViewById<View>(R.id.it_loop_btn).isActivated = false
            rootItemView.findViewById<CatRangeSeekbar>(R.id.it_loop_range).hide()
            rootItemView.findViewById<CatRangeSeekbar>(R.id.it_loop_range).apply {
                setMinValue(0f)
                // The maximum is the track end in percent: (deltaStart + duration - deltaStart) /
                // duration * 100 always gives 100.
                setMaxValue(reverseCalculateTimeForLoop(trackModel.deltaStart + trackModel.duration.toFloat()))
                apply()
            }
            rootItemView.findViewById<CatWaveView>(R.id.it_waves).setLoop(false)
            rootItemView.findViewById<CatWaveView>(R.id.it_waves).setProgress(0f)
        }
    }

    // Converts a percentage of the track length into a track time
    private fun calculateTimeForLoop(value: Float): Long {
        // With duration 20000 and deltaStart 5000, a value of 25 gives 20000 * 0.25 + 5000 =
        // 10000.
        return ((trackModel.duration * (value / 100.0)) + trackModel.deltaStart).toLong()
    }

    // Converts a track time into a percentage of the track length
    private fun reverseCalculateTimeForLoop(value: Float): Float {
        // The inverse of calculateTimeForLoop: a time of 10000 with the same track gives (10000 -
        // 5000) / 20000 * 100 = 25.
        return ((value - trackModel.deltaStart) / trackModel.duration * 100.0).toFloat()
    }

    /**
     * Receives slider values in percent and turns them into loop times for the labels and for
     * updateDynamicDeltas.
     */
    private inner class SeekBarChangeListener(
        private val viewHolder: ViewHolder
    ) :
        OnRangeSeekbarChangeListener {
        override fun valueChanged(minValue: Number, maxValue: Number) {
            val rootItemView = viewHolder.itemView
            // Reacts only while looping and while the slider is being dragged, so values set in
            // code when binding do not move the labels or the loop.
            if (trackPlayerState.isLooping && rootItemView.findViewById<CatRangeSeekbar>(R.id.it_loop_range).mIsDragging) {
                rootItemView.findViewById<TextView>(R.id.it_progress_label).text =
                    Utils.formatAudioTime((calculateTimeForLoop(minValue.toFloat())))
                rootItemView.findViewById<TextView>(R.id.it_track_end_time).text =
                    Utils.formatAudioTime(calculateTimeForLoop(maxValue.toFloat()))
                rootItemView.findViewById<CatWaveView>(R.id.it_waves).setLoopProgress(minValue.toFloat(), maxValue.toFloat())
                // If the playhead lies outside the new range, it is moved to the range start so it
                // stays inside the loop.
                if (minValue.toFloat() > rootItemView.findViewById<CatWaveView>(R.id.it_waves).getProgress() ||
                    maxValue.toFloat() < rootItemView.findViewById<CatWaveView>(R.id.it_waves).getProgress()
                ) {
                    rootItemView.findViewById<CatWaveView>(R.id.it_waves).setProgress(minValue.toFloat())
                }
                updateDynamicDeltas(
                    viewHolder.adapterPosition,
                    calculateTimeForLoop(minValue.toFloat()), calculateTimeForLoop(maxValue.toFloat())
                )
            }
        }
    }
}
