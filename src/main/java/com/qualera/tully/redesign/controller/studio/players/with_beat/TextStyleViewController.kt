/*
 * Wires the text-formatting panel of the beat player (bold, italic, three font sizes, a style
 * toggle and a close button) and turns each tap into a VCAction for the action listener. Taps
 * change the buttons' activated state on the spot, and the public setters let outside code push
 * the current style and size back into the same buttons. initControls must run before
 * setListeners, because setListeners reads the lateinit buttons that only initControls assigns.
 * The size buttons share deActivateOthers, so at most one of them is left activated after any size
 * change.
 */
package com.qualera.tully.redesign.controller.studio.players.with_beat

import android.view.View
import android.widget.ImageView
import android.widget.SeekBar

import com.qualera.tully.R
import com.qualera.tully.redesign.common.visibility
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.controller.studio.players.ActivatedTextColorAndSize
import com.qualera.tully.redesign.controller.studio.players.ActivatedTextStyleAction
import com.qualera.tully.redesign.controller.studio.players.TextFontSize
import com.qualera.tully.redesign.controller.studio.players.TextFontSizeAction
import com.qualera.tully.redesign.controller.studio.players.TextStyleAction
import com.qualera.tully.redesign.controller.studio.players.TextStyleActions
import com.qualera.tully.redesign.controller.studio.players.TextStyleToggle
import com.qualera.tully.redesign.viewmodel.studio.MainStudioViewModel

class TextStyleViewController(configuration: ControllerConfiguration, viewModel: MainStudioViewModel, actionListener: (VCAction) -> Unit) : PlayerWithBeatViewController(configuration, viewModel, actionListener) {

    private lateinit var ivBoldBtn: ImageView
    private lateinit var ivItalicBtn: ImageView
    private lateinit var ivSizeSmallBtn: ImageView
    private lateinit var ivSizeMediumBtn: ImageView
    private lateinit var ivSizeLargeBtn: ImageView

    private lateinit var ivTextStyleBtn: ImageView

    private lateinit var imgFormatCloseBtn: ImageView

    /**
     * Finds the shared player views and this panel's own buttons by id. Nothing is assigned when
     * playerView is null, which leaves the lateinit fields unset, so a later setListeners call
     * would throw.
     */
    override fun initControls() {
        super.initControls()

        // The local copy lets the null check smart-cast, so the findViewById calls below need no
        // safe-call operator.
        val playerView = playerView
        if (playerView != null) {
            ivPlayBtn = playerView.findViewById(R.id.vspwk_play_btn)
            ivVolumeBtn = playerView.findViewById(R.id.vspwk_volume_btn)
            ivMuteBtn = playerView.findViewById(R.id.vspwk_mute_btn)
            ivRepeatBtn = playerView.findViewById(R.id.vspwk_repeat_btn)
            vRecordBtn = playerView.findViewById(R.id.vspwk_record_btn)
            vRecordPlayBtn = playerView.findViewById(R.id.vspwk_record_play_btn)
            ivFontBtn = playerView.findViewById(R.id.vspwk_font_btn)
            audioCastButton = playerView.findViewById(R.id.vspd_cast_btn)

            sbTrackProgress = playerView.findViewById(R.id.vspwts_track_progress)

            // bold
            ivBoldBtn = playerView.findViewById(R.id.vspwts_bold_btn)
            // italic
            ivItalicBtn = playerView.findViewById(R.id.vspwts_italic_btn)

            playerButton = playerView.findViewById(R.id.vspwk_playerButton_t)
            // font size
            ivSizeSmallBtn = playerView.findViewById(R.id.vspwts_small_size_btn)
            ivSizeMediumBtn = playerView.findViewById(R.id.vspwts_medium_size_btn)
            ivSizeLargeBtn = playerView.findViewById(R.id.vspwts_large_size_btn)

            // text style
            ivTextStyleBtn = playerView.findViewById(R.id.vspwk_text_style_activated_btn)

            // close
            imgFormatCloseBtn = playerView.findViewById(R.id.img_text_format_close)

            // rhyme mode
            ivRhymeModeBtn = playerView.findViewById(R.id.vspwk_rhyme_mode_btn)

            lyricsBotBtn = playerView.findViewById(R.id.vspwts_lyrics_bot_btn)
        }
    }

    fun updateSeekBarVisibility(isNeedToShowSeekBar: Boolean) {
        sbTrackProgress.visibility(isNeedToShowSeekBar)
    }

    /**
     * Calls super first so the base listeners are attached, then adds the formatting handlers;
     * every button used here must already be assigned.
     */
    override fun setListeners() {
        super.setListeners()

        // The style button is shown as activated whenever this panel's listeners are attached.
        ivTextStyleBtn.isActivated = true
        // Bold flips its own state before the action is sent, so the button reflects the tap at
        // once; setActiveStyle can later overwrite it.
        ivBoldBtn.setOnClickListener {
            it.isActivated = !it.isActivated
            actionListener?.invoke(TextStyleAction(TextStyleActions.BOLD))
        }

        ivItalicBtn.setOnClickListener {
            it.isActivated = !it.isActivated
            actionListener?.invoke(TextStyleAction(TextStyleActions.ITALIC))
        }

        // The toggle on the line below is overridden by deActivateOthers, which sets the tapped
        // size to true, so tapping an already active size leaves it active.
        ivSizeSmallBtn.setOnClickListener {
            it.isActivated = !it.isActivated
            deActivateOthers(TextFontSize.SMALL)
            actionListener?.invoke(TextFontSizeAction(TextFontSize.SMALL))
        }

        ivSizeMediumBtn.setOnClickListener {
            it.isActivated = !it.isActivated
            deActivateOthers(TextFontSize.MEDIUM)
            actionListener?.invoke(TextFontSizeAction(TextFontSize.MEDIUM))
        }

        ivSizeLargeBtn.setOnClickListener {
            it.isActivated = !it.isActivated
            deActivateOthers(TextFontSize.LARGE)
            actionListener?.invoke(TextFontSizeAction(TextFontSize.LARGE))
        }

        // This button and the close button send the same TextStyleToggle(false), so both lead to
        // the same handling.
        ivTextStyleBtn.setOnClickListener {
            actionListener?.invoke(TextStyleToggle(false))
        }

        imgFormatCloseBtn.setOnClickListener {
            actionListener?.invoke(TextStyleToggle(false))
        }

    }


    /**
     * Makes the given size the only activated size button, for example MEDIUM sets medium to true
     * and small and large to false; other values change nothing.
     */
    private fun deActivateOthers(size: TextFontSize) {
        when(size){
            TextFontSize.SMALL -> {
                ivSizeSmallBtn.isActivated = true
                ivSizeLargeBtn.isActivated = false
                ivSizeMediumBtn.isActivated = false
            }
            TextFontSize.MEDIUM -> {
                ivSizeSmallBtn.isActivated = false
                ivSizeLargeBtn.isActivated = false
                ivSizeMediumBtn.isActivated = true
            }
            TextFontSize.LARGE -> {
                ivSizeSmallBtn.isActivated = false
                ivSizeLargeBtn.isActivated = true
                ivSizeMediumBtn.isActivated = false
            }
            else -> {}
        }
    }

    /**
     * Applies style state sent from outside without sending any action back; only BOLD and ITALIC
     * change a button.
     */
    fun setActiveStyle(action: ActivatedTextStyleAction) {
        when (action.action) {
            TextStyleActions.BOLD -> ivBoldBtn.isActivated = action.isActive
            TextStyleActions.ITALIC -> ivItalicBtn.isActivated = action.isActive
            else -> {}
        }
    }

    /**
     * The safe call leaves nothing changed while the rhyme button is null.
     */
    fun setRhymeModeActivation(value: Boolean) {
        ivRhymeModeBtn?.isActivated = value
    }

    /**
     * Maps the numeric size to a button, for example size 4 activates medium and clears small and
     * large; any value other than 2, 4 or 6 leaves all three size buttons as they were.
     */
    fun setActiveColorAndSize(action: ActivatedTextColorAndSize) {
        when (action.size){
            2 -> deActivateOthers(TextFontSize.SMALL)
            4 -> deActivateOthers(TextFontSize.MEDIUM)
            6 -> deActivateOthers(TextFontSize.LARGE)
        }
    }
}
