/*
 * Binds the tracks audio menu's volume, repeat and loop buttons: clicks are forwarded as actions,
 * and view-model LiveData drives each button's activated state. Assigning a non-null content view
 * runs view lookup, listener setup and observation in that order, so the lateinit button fields
 * exist before any listener or observer touches them.
 */
package com.qualera.tully.redesign.controller.tracks

import android.view.View
import android.widget.ImageView

import com.qualera.tully.R
import com.qualera.tully.redesign.common.observeByLambda
import com.qualera.tully.redesign.controller.BaseController
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.controller.studio.players.VolumeToggle
import com.qualera.tully.redesign.viewmodel.studio.TracksStudioViewModel

import org.json.JSONException

class TracksAudioMenuViewController(
    configuration: ControllerConfiguration,
    private val viewModel: TracksStudioViewModel,
    actionListener: (VCAction) -> Unit,
) : BaseController(configuration, actionListener) {

    private lateinit var ivVolumeBtn: View
    private lateinit var ivRepeatBtn: View
    private lateinit var ivLoopBtn: View

    private var currentVolume: Int? = null

    /**
     * Each non-null assignment rebinds the views and registers another set of observers; assigning
     * null only clears the field.
     */
    var content: View? = null
        set(value) {
            field = value
            value?.let {
                initViews(it)
                setListeners()
                observeVM()
            }
        }

    @Throws(JSONException::class)
    override fun destroy() {
        super.destroy()
    }

    /**
     * Works only after content has been set; before that, the lateinit field throws.
     */
    fun resetLoop() {
        ivLoopBtn.isActivated = false
    }

    private fun initViews(view: View) {
        ivVolumeBtn = view.findViewById<ImageView>(R.id.vpv_volume_btn)
        ivRepeatBtn = view.findViewById<ImageView>(R.id.fst_repeat_btn)
        ivLoopBtn = view.findViewById<ImageView>(R.id.fst_loop_btn)
    }

    private fun setListeners() {
        ivVolumeBtn.setOnClickListener {
            // The button's window coordinates, x then y, are sent with the current volume, which
            // stays null until the first LiveData value arrives.
            val params = IntArray(2)
            ivVolumeBtn.getLocationInWindow(params)
            actionListener?.invoke(VolumeToggle(currentVolume, params[0], params[1]))
        }
        ivRepeatBtn.setOnClickListener { actionListener?.invoke(RepeatToggle) }
        ivLoopBtn.setOnClickListener { actionListener?.invoke(LoopToggle) }
    }

    private fun observeVM() {
        viewModel.volumeLiveData.observeByLambda(configuration.viewLifecycleOwner) {
            currentVolume = it
            // Volume 0 shows the button as activated, matching the muted convention in the track
            // state.
            ivVolumeBtn.isActivated = it == 0
        }
        viewModel.repeatLiveData.observeByLambda(configuration.viewLifecycleOwner) { ivRepeatBtn.isActivated = it }
        viewModel.loopingLiveData.observeByLambda(configuration.viewLifecycleOwner) { ivLoopBtn.isActivated = it }
    }
}
