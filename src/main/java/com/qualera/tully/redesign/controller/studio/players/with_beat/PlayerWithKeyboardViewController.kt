/*
 * Finds the keyboard-layout player views and assigns them to the fields that the parent class's
 * listeners and updates use. All player behavior comes from PlayerWithBeatViewController.
 */
package com.qualera.tully.redesign.controller.studio.players.with_beat

import android.widget.ImageView
import android.widget.SeekBar
import com.qualera.tully.R
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.viewmodel.studio.MainStudioViewModel

class PlayerWithKeyboardViewController(
    configuration: ControllerConfiguration,
    viewModel: MainStudioViewModel,
    actionListener: (VCAction) -> Unit
) : PlayerWithBeatViewController(configuration, viewModel, actionListener) {

    override fun initControls() {
        super.initControls()
        // If playerView is null, nothing is assigned, and any later use of the lateinit fields
        // throws.
        playerView?.run {
            sbTrackProgress = findViewById<SeekBar>(R.id.vspwk_track_progress)
            ivPlayBtn = findViewById(R.id.vspwk_play_btn)
            ivVolumeBtn = findViewById<ImageView>(R.id.vspwk_volume_btn)
            ivMuteBtn = findViewById<ImageView>(R.id.vspwk_mute_btn)
            ivRepeatBtn = findViewById<ImageView>(R.id.vspwk_repeat_btn)
            // The two record buttons are fields of the base class and are filled here along with
            // the others.
            vRecordBtn = findViewById(R.id.vspwk_record_btn)
            vRecordPlayBtn = findViewById(R.id.vspwk_record_play_btn)
            ivFontBtn  = findViewById<ImageView>(R.id.vspwk_font_btn)

            audioCastButton = findViewById<ImageView>(R.id.vspd_cast_btn)

            ivRhymeModeBtn = findViewById<ImageView>(R.id.vspwk_rhyme_mode_btn)

            lyricsBotBtn = findViewById<ImageView>(R.id.vspwk_lyrics_bot_btn)

            playerButton = findViewById<ImageView>(R.id.vspwk_playerButton)
        }
    }
}
