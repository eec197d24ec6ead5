/*
 * Lists beats from the view model in a RecyclerView and lets each row pick, play, pause or resume
 * a beat. Row callbacks set the play status on items, refresh the adapter, drive a lazily built
 * OldAudioController and report matching actions upward through actionListener. Setting rvBeats
 * attaches the adapter, starts observing beatsLiveData and asks the view model to load beats, so
 * nothing is listed until it is set. The last touched row is kept in item and read by the player
 * control callback, so playBeat, pauseBeat or resumeBeat must run before that callback fires.
 */
package com.qualera.tully.redesign.controller.project_menu.content

import android.media.MediaPlayer
import androidx.recyclerview.widget.RecyclerView

import com.qualera.tully.FirebaseDataModels.BeatAudio
import com.qualera.tully.redesign.adapter.recycler.standart.RecyclerAdapter
import com.qualera.tully.redesign.common.observeByLambda
import com.qualera.tully.redesign.controller.BaseController
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.controller.OldAudioController
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.controller.project_menu.ChangeBeat
import com.qualera.tully.redesign.controller.project_menu.ClosePlayer
import com.qualera.tully.redesign.controller.project_menu.PauseAudio
import com.qualera.tully.redesign.controller.project_menu.ResumeAudio
import com.qualera.tully.redesign.controller.project_menu.SetAudioControlCallback
import com.qualera.tully.redesign.controller.project_menu.SetupAudio
import com.qualera.tully.redesign.controller.project_menu.ShowBottomSheet
import com.qualera.tully.redesign.controller.project_menu.UpdateMaxAudioProgress
import com.qualera.tully.redesign.dialogs.bottom_sheet.AudioCastBottomSheet
import com.qualera.tully.redesign.listeners.AudioControl
import com.qualera.tully.redesign.model.AudioModel
import com.qualera.tully.redesign.ui.item.upload_beat.UploadBeatRVItem
import com.qualera.tully.redesign.viewmodel.ProjectMenuViewModel
import kotlin.math.ln

class ChangeBeatViewController(
    configuration: ControllerConfiguration,
    private val viewModel: ProjectMenuViewModel,
    actionListener: ((VCAction) -> Unit)
) : BaseController(configuration, actionListener), UploadBeatRVItem.ChangeBeatCallback,
    UploadBeatRVItem.PlayCallback {
    /**
     * Assigned only by playBeat, pauseBeat and resumeBeat; the control callback reads it, and
     * reading it before any of those runs throws UninitializedPropertyAccessException.
     */
    private lateinit var item: UploadBeatRVItem


    /**
     * Row clicks are forwarded as ChangeBeat; the cast holds because observeBeatList fills the
     * adapter only with UploadBeatRVItem rows.
     */
    private val beatsAdapter: RecyclerAdapter by lazy {
        RecyclerAdapter { _, item ->
            changeBeatClick((item as UploadBeatRVItem).beatAudio)
        }
    }
    var rvBeats: RecyclerView? = null
        set(value) {
            field = value
            // A null value is stored but skips wiring, so no observer or load is started.
            value?.apply {
                adapter = beatsAdapter
                observeBeatList()
                viewModel.loadBeats()
            }
        }
    /**
     * Handed upward through SetAudioControlCallback so the player's controls route back here; each
     * state change is mirrored into the current item and the whole list is redrawn.
     */
    private val tullyAudioControlCallback: AudioControl = object : AudioControl {
        // Marks the row PAUSED rather than STOPPED; only closePlayer returns a row to STOPPED.
        override fun audioStop(pause: Boolean) {
            item.playStatus = UploadBeatRVItem.PlayStatus.PAUSED
            beatsAdapter.notifyDataSetChanged()
            oldAudioController.pauseAudio()
        }

        override fun updateMediaSeek(seek: Int) {
            oldAudioController.seekTo(seek)
        }

        override fun resumeAudio() {
            item.playStatus = UploadBeatRVItem.PlayStatus.PLAYED
            beatsAdapter.notifyDataSetChanged()
            oldAudioController.resumeAudio()
        }

        // Maps 0..100 to 0..1 on a log curve: 0 gives 0, 90 gives 1 - ln10/ln100 = 0.5, and 99
        // and 100 give 1 - ln 1 = 1.
        override fun changeVolume(value: Int) {
            // Logarithmic volume curve
            val volume =
                1 - (ln((100 - value).coerceAtLeast(1).toFloat()) / ln(100f))
            oldAudioController.setVolume(volume)
        }

        override fun switchTrack(btnId: Int) {
        }

        override fun castAudio() {
            actionListener.invoke(ShowBottomSheet(AudioCastBottomSheet.newInstance()))
        }

        // Pauses instead of releasing the player, then tells the listener to close its player
        // view.
        override fun closePlayer() {
            item.playStatus = UploadBeatRVItem.PlayStatus.STOPPED
            beatsAdapter.notifyDataSetChanged()
            oldAudioController.pauseAudio()
            actionListener.invoke(ClosePlayer)
        }
    }

    override fun changeBeatClick(beatAudio: BeatAudio) {
        actionListener?.invoke(ChangeBeat(beatAudio))
    }

    /**
     * updatePreviousPlayed must run before this item becomes PLAYED, because it resets the first
     * row found paused or played and would otherwise be able to hit this item itself. SetupAudio
     * is sent before playAudio so the listener has the model when preparation reports back.
     */
    override fun playBeat(item: UploadBeatRVItem) {
        this.item = item
        actionListener?.invoke(SetAudioControlCallback(tullyAudioControlCallback))
        updatePreviousPlayed()
        item.playStatus = UploadBeatRVItem.PlayStatus.PLAYED
        beatsAdapter.notifyDataSetChanged()
        val audio = AudioModel.from(item.beatAudio)
        actionListener?.invoke(SetupAudio(audio))

        oldAudioController.playAudio(audio)
    }

    override fun pauseBeat(item: UploadBeatRVItem) {
        this.item = item
        item.playStatus = UploadBeatRVItem.PlayStatus.PAUSED
        beatsAdapter.notifyDataSetChanged()
        actionListener?.invoke(PauseAudio)
        oldAudioController.pauseAudio()
    }

    override fun resumeBeat(item: UploadBeatRVItem) {
        this.item = item
        item.playStatus = UploadBeatRVItem.PlayStatus.PLAYED
        beatsAdapter.notifyDataSetChanged()
        // Reading mediaPlayer here forces the lazy controller to be built if it was not yet.
        actionListener?.invoke(ResumeAudio(oldAudioController.mediaPlayer))
        oldAudioController.resumeAudio()
    }


    /**
     * Built on first use; onAudioPrepared passes the prepared player upward as
     * UpdateMaxAudioProgress.
     */
    private val oldAudioController: OldAudioController by lazy {
        OldAudioController(configuration, object : OldAudioController.AudioPreparedCallback {
            override fun onAudioPrepared(mediaPlayer: MediaPlayer) {
                actionListener.invoke(UpdateMaxAudioProgress(mediaPlayer))
            }
        })
    }

    private fun observeBeatList() {
        // Tied to the view lifecycle owner; each emission replaces the whole dataset with new rows
        // whose change and play callbacks are both this controller.
        viewModel.beatsLiveData.observeByLambda(configuration.viewLifecycleOwner) {
            beatsAdapter.updateData(it.map {
                UploadBeatRVItem(it, this, this)
            })
        }
    }

    private fun updatePreviousPlayed() {
        // find returns only the first match: with rows 2 and 5 both PLAYED, only row 2 is reset.
        // The caller redraws the list afterward.
        val previousItem = beatsAdapter.getDataset().find {
            it is UploadBeatRVItem && (it.isPaused || it.isPlayed)
        }
        if (previousItem != null) {
            (previousItem as UploadBeatRVItem).playStatus = UploadBeatRVItem.PlayStatus.STOPPED
        }
    }
}
