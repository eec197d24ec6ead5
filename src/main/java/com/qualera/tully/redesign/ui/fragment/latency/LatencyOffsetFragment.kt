/*
 * Lets the user tune a latency offset in milliseconds. A seek bar sets the value, while a looping
 * metronome plays a click each second and lights the next light of a grid that many milliseconds
 * later, so the flash can be lined up with the sound. The value is loaded from preferences under
 * LATENCY_OFFSET_MS and written back only by save. Views are wired in onViewCreated; the engine
 * and the loop start in onResume and stop in onPause.
 */
package com.qualera.tully.redesign.ui.fragment.latency

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.qualera.tully.R
import com.qualera.tully.Utils.PreferenceUtil
import com.qualera.tully.native_.SuperpoweredEngine

class LatencyOffsetFragment : Fragment() {

    private var grid: GridLayout? = null
    private var runnable: Runnable? = null
    private var handler: Handler = Handler()
    /**
     * Next grid child to light. It runs from 0 to 12, where 12 means the row is full and gets
     * cleared on the following tick. It is not reset on pause, so the loop resumes where it
     * stopped.
     */
    private var lightIndex = 0
    /**
     * Milliseconds the light trails the click, mirroring the seek bar.
     */
    private var latencyOffset: Int = 0
    private var latencyOffsetText: TextView? = null
    private var superpoweredEngine: SuperpoweredEngine? = null
    private var rootView: View? = null

    companion object {
        fun newInstance(): LatencyOffsetFragment = LatencyOffsetFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_latency_offset, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new engine is created per view; onResume inits it and onPause deinits it.
        superpoweredEngine = SuperpoweredEngine()
        rootView = view
        
        // Setup toolbar back button
        view.findViewById<LatencyToolbar>(R.id.toolbar)?.setBackListener {
            activity?.onBackPressed()
        }
        
        // Setup save button
        view.findViewById<Button>(R.id.btn_save).setOnClickListener {
            save()
        }

        activity?.packageResourcePath
        latencyOffsetText = view.findViewById(R.id.text_latency_offset)

        grid = view.findViewById(R.id.grid_lights)


        grid?.children?.forEach { light ->
            light.background = resources.getDrawable(R.drawable.bg_light_off)
        }

        val seekBar = view.findViewById<SeekBar>(R.id.seekBar)
        // The stored value is restored, defaulting to 0, before the listener is attached, so
        // setting progress here does not pass through onProgressChanged.
        latencyOffset = PreferenceUtil.getPref(context).getInt("LATENCY_OFFSET_MS", 0)
        latencyOffsetText?.text = String.format("-%dms", latencyOffset)
        seekBar.progress = latencyOffset

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Changes from touch or code both land here. The loop reads latencyOffset when it
                // schedules, so a new value applies from the next step.
                latencyOffset = progress
                latencyOffsetText?.text = String.format("-%dms", latencyOffset)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })

        view.findViewById<Button>(R.id.btn_reset).setOnClickListener {
            // This passes through onProgressChanged, which zeroes the offset and the label;
            // nothing is saved yet.
            seekBar.progress = 0
        }
    }


    override fun onResume() {
        super.onResume()
        if (!isAdded) return

        superpoweredEngine?.init(requireActivity())
        superpoweredEngine?.loadSound("metronome_click")

        // Each tick plays the click, waits latencyOffset ms, lights a light, then schedules the
        // next tick (1000 - latencyOffset) ms later, so clicks stay 1000 ms apart. For example,
        // with an offset of 150 the click is at 0, the light at 150 and the next click at 1000.
        runnable = Runnable {
            playLoadedSound()
            handler.postDelayed({
                if (lightIndex != 12) {
                    val light = grid?.getChildAt(lightIndex++)
                    light?.background = resources.getDrawable(R.drawable.bg_light)
                } else {
                    // The thirteenth tick lights nothing; it clears the row and restarts at index
                    // 0.
                    resetGridLights()
                    lightIndex = 0
                }

                runnable?.let { handler.postDelayed(it, (1000L - latencyOffset)) }
            }, (0L + latencyOffset))
        }
        runnable?.let { handler.postDelayed(it, (1000L - latencyOffset)) }
    }

    override fun onPause() {
        // The null token drops both the pending tick and any pending light step, so neither runs
        // after deinit.
        handler.removeCallbacksAndMessages(null)
        superpoweredEngine?.deinit()
        super.onPause()
    }

    private fun playLoadedSound() {
        superpoweredEngine?.playLoadedSound()
    }

    private fun save() {
        PreferenceUtil.getPref(context).edit()
            .putInt("LATENCY_OFFSET_MS", latencyOffset).apply()
        
        Log.e("LATENCY_OFFSET", "save latency offset - $latencyOffset")
        
        // Show success message with custom snackbar
        rootView?.let { view ->
            customizeSnackbar(
                view,
                getString(R.string.toast_latency_offset_saved)
            ).addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    // Going back happens only if the fragment is still visible when the snackbar
                    // closes.
                    if (isVisible) {
                        activity?.onBackPressed()
                    }
                }
            }).show()
        }
    }

    private fun resetGridLights() {
        grid?.children?.forEach { light ->
            light.background = resources.getDrawable(R.drawable.bg_light_off)
        }
    }
    
    /**
     * Customizes a Snackbar to use the custom success layout
     */
    private fun customizeSnackbar(view: View, message: String): Snackbar {
        val snackbar = Snackbar.make(view, "", Snackbar.LENGTH_LONG)
        // The view serves only as the parent for layout params, since attachToRoot is false.
        val customView = LayoutInflater.from(view.context)
            .inflate(R.layout.layout_success_snackbar, view as ViewGroup, false)
        
        // Customize the Snackbar appearance
        snackbar.view.setBackgroundColor(Color.TRANSPARENT)
        snackbar.view.setPadding(0, 0, 0, 0)
        
        // Set the message text
        val messageTextView = customView.findViewById<TextView>(R.id.message)
        messageTextView.text = message
        
        // Add our custom view to the Snackbar
        val snackbarLayout = snackbar.view as Snackbar.SnackbarLayout
        // Index 0 places the custom view ahead of the snackbar's own content.
        snackbarLayout.addView(customView, 0)
        
        return snackbar
    }

}
