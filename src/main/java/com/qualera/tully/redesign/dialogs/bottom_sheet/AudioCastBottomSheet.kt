/*
 * Shows a bottom sheet with three audio output choices and a cancel action. Each choice sends its
 * AudioCastType to an AudioCastCallBack and then dismisses the sheet. The callback comes from
 * setCastCallback or, in onAttach, from a target fragment that implements the interface. It is
 * cleared in onDestroy, and while it is null a tap only dismisses.
 */
package com.qualera.tully.redesign.dialogs.bottom_sheet

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.qualera.tully.R
import com.qualera.tully.redesign.controller.studio.players.AudioCastType
import com.qualera.tully.redesign.listeners.AudioCastCallBack

class AudioCastBottomSheet : BaseBottomSheet() {

    private var audioCastCallBack: AudioCastCallBack? = null

    override fun getLayoutId(): Int = R.layout.bottom_sheet_audio_cast

    override fun bottomSheetTag(): String = AudioCastBottomSheet::class.java.name

    fun setCastCallback(castCallBack: AudioCastCallBack) {
        audioCastCallBack = castCallBack
    }

    /**
     * If the target fragment implements AudioCastCallBack, it replaces any callback set earlier
     * through setCastCallback. Otherwise the earlier callback stays.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (targetFragment is AudioCastCallBack) {
            audioCastCallBack = targetFragment as AudioCastCallBack
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI(view)
    }

    /**
     * Dropping the callback before teardown means the sheet holds no reference to its listener
     * after it is destroyed.
     */
    override fun onDestroy() {
        audioCastCallBack = null
        super.onDestroy()
    }

    /**
     * dismissAllowingStateLoss still closes the sheet if a tap arrives after the host has saved
     * its state, where plain dismiss would throw.
     */
    private fun initUI(view: View) {
        view.findViewById<TextView>(R.id.bsac_blu).setOnClickListener {
            audioCastCallBack?.castAudioTo(AudioCastType.BLUETOOTH)
            dismissAllowingStateLoss()
        }

        view.findViewById<TextView>(R.id.bsac_spe).setOnClickListener {
            audioCastCallBack?.castAudioTo(AudioCastType.SPEAKER)
            dismissAllowingStateLoss()
        }

        view.findViewById<TextView>(R.id.bsac_hed).setOnClickListener {
            audioCastCallBack?.castAudioTo(AudioCastType.HEADPHONE)
            dismissAllowingStateLoss()
        }

        view.findViewById<TextView>(R.id.bsac_cel).setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

    companion object {
        fun newInstance(): AudioCastBottomSheet {
            return AudioCastBottomSheet()
        }
    }
}
