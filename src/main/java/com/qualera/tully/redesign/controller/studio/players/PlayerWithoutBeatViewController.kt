/*
 * Binds the studio player view's buttons, turns their clicks into actions sent through
 * actionListener, and reacts to view model data. The init block registers observers on
 * keyboardLiveData and projectLiveData. Their lambdas touch lateinit views that initControls
 * assigns, so those views must be set before either observer first fires. Keyboard visibility
 * swaps two groups: the text-style, rhyme and lyrics-bot buttons show with the keyboard, while the
 * record and play buttons show without it.
 */
package com.qualera.tully.redesign.controller.studio.players

import android.app.Activity
import android.widget.ImageView
import android.view.View

import com.qualera.tully.R
import com.qualera.tully.Utils.Utils
import com.qualera.tully.redesign.common.hide
import com.qualera.tully.redesign.common.observeByLambda
import com.qualera.tully.redesign.common.visibility
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.viewmodel.studio.MainStudioViewModel

class PlayerWithoutBeatViewController(
    configuration: ControllerConfiguration,
    viewModel: MainStudioViewModel,
    actionListener: (VCAction) -> Unit
) : BasePlayerViewController(
    configuration,
    actionListener
) {
    private lateinit var recordPlayButton: ImageView

    private lateinit var playbutton: View
    private lateinit var loadAudioBtn: View
    private lateinit var ivTextStyle: View
    private lateinit var ivRhymeModeBtn: ImageView
    private lateinit var lyricsBotBtn: ImageView
    private lateinit var playerButton: ImageView

    init {
        viewModel.keyboardLiveData.observeByLambda(configuration.viewLifecycleOwner) { show ->
            ivTextStyle.visibility(show)
            ivRhymeModeBtn.visibility(show)
            vRecordBtn?.visibility(!show)
            recordPlayButton.visibility(!show)
            playbutton.visibility(!show)
            lyricsBotBtn.visibility(show)
            // INVISIBLE keeps this button's layout space while it is hidden.
            playerButton.visibility = if (show) View.VISIBLE else View.INVISIBLE
        }
        viewModel.projectLiveData.observeByLambda(configuration.viewLifecycleOwner) { pair ->
            if (pair.first?.is_owner != null)
                if (!pair.first?.is_owner!!)
                    loadAudioBtn.hide()
        }
    }

    override fun initControls() {
        super.initControls()
        // Lookups run only when playerView is non-null. Otherwise the lateinit views stay unset,
        // and later access throws.
        playerView?.also { playerView ->
            vRecordBtn = playerView.findViewById(R.id.vspwb_record_btn)
            recordPlayButton = playerView.findViewById(R.id.vspwb_record_play_btn)
            vRecordPlayBtn = playerView.findViewById(R.id.vspwd_recordPlayButton)
            playbutton = playerView.findViewById(R.id.vspwb_play_btn)
            loadAudioBtn = playerView.findViewById(R.id.vspwb_load_audio_btn)
            ivTextStyle = playerView.findViewById(R.id.vspwb_text_style_btn)
            ivRhymeModeBtn = playerView.findViewById(R.id.vspwk_rhyme_mode_btn)
            lyricsBotBtn = playerView.findViewById(R.id.vspwb_lyrics_bot_btn)
            playerButton = playerView.findViewById(R.id.vspwk_playerButton)
        }
    }

    override fun setListeners() {
        super.setListeners()
        loadAudioBtn.setOnClickListener {
            actionListener?.invoke(LoadAudio)
        }
        ivTextStyle.setOnClickListener {
            actionListener?.invoke(TextStyleToggle(true))
        }
        ivRhymeModeBtn.setOnClickListener {
            // Flips the state before sending, so the action reports the new value; for example,
            // inactive becomes true.
            it.isActivated = !it.isActivated

            actionListener?.invoke(RhymeModeActivation(it.isActivated))
        }
        lyricsBotBtn.setOnClickListener {
            actionListener?.invoke(ShowLyricsBotAction)
        }
        // Consumes every touch on the record-play button
        vRecordPlayBtn?.setOnTouchListener { _, _ -> true }

        playerButton.setOnClickListener {
            // Casts context to Activity for Utils.hideKeyboard; a context that is not an Activity
            // throws ClassCastException.
            Utils.hideKeyboard(configuration.context as Activity)
        }
    }

    /**
     * Sets the rhyme button's state without sending RhymeModeActivation, so syncing from outside
     * does not echo an action.
     */
    fun toggleRhymeModeInPlayer(activated: Boolean) {
        ivRhymeModeBtn.isActivated = activated
    }
}
