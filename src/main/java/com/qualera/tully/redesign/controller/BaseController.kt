/*
 * Base for controllers: it ties each one to the view lifecycle and handles audio output routing.
 * At construction an observer is added to the view lifecycle owner and forwards start, resume,
 * pause, stop and destroy to methods that subclasses can override. On destroy the observer removes
 * itself before calling destroy, whose default resets the audio mode. Routing goes through the
 * system AudioManager, which may be null: castAudio picks an output and toggleBluetooth drives
 * Bluetooth SCO. Permission requests either go straight to the Activity or are passed to
 * actionListener as a RequestPermission action.
 */
package com.qualera.tully.redesign.controller

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.qualera.tully.Utils.Utils
import com.qualera.tully.redesign.controller.studio.players.AudioCastType
import com.qualera.tully.redesign.controller.studio.players.RequestPermission

abstract class BaseController(
    protected val configuration: ControllerConfiguration,
    protected var actionListener: ((VCAction) -> Unit)? = null
) {

    private val lifecycleObserver = object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun start() = this@BaseController.start()

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun resume() = this@BaseController.resume()

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun pause() = this@BaseController.pause()

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun stopped() = this@BaseController.stopped()

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun destroy() {
            // The observer is removed before destroy runs, so the lifecycle no longer holds this
            // controller.
            configuration.viewLifecycleOwner.lifecycle.removeObserver(this)
            this@BaseController.destroy()
        }
    }

    /**
     * Null when the context returns no audio service; castAudio then does nothing.
     */
    val audioManager: AudioManager? =
        configuration.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?

    init {
        configuration.viewLifecycleOwner.lifecycle.addObserver(lifecycleObserver)
    }

    open fun start() {

    }

    open fun resume() {

    }

    open fun pause() {

    }

    open fun stopped() {

    }

    /**
     * Overrides must call super for the audio mode to return to MODE_NORMAL on destroy.
     */
    open fun destroy() {
        castAudio(AudioCastType.DEFAULT)
    }

    /**
     * True only while SCO was started by toggleBluetooth(true), so turning it off does not stop
     * SCO that this controller did not start.
     */
    private var isManuallyScoOn = false

    open fun permissionResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

    }

    private fun checkBlueTooth(): Boolean {
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // True only when an adapter exists, is enabled and has a headset or A2DP device connected.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled &&
                (mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                        || mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
                        )
    }

    fun toggleBluetooth(isActive: Boolean) {
        // Turning on switches to communication mode with SCO on. Turning off stops only SCO
        // started here and always returns to normal mode.
        if (isActive) {
            audioManager!!.setMode(AudioManager.MODE_IN_COMMUNICATION)
            audioManager.startBluetoothSco()
            audioManager.setBluetoothScoOn(true)
            isManuallyScoOn = true
        } else {

            if (isManuallyScoOn) {
                if (audioManager?.isBluetoothScoOn!!) {
                    audioManager!!.setBluetoothScoOn(false)
                }
                audioManager?.stopBluetoothSco()
                isManuallyScoOn = false
            }
            audioManager?.let { it.setMode(AudioManager.MODE_NORMAL) }
        }
    }

    fun castAudio(type: AudioCastType) {
        audioManager?.let {
            // BLUETOOTH and HEADPHONE change routing only when such a device is connected and
            // otherwise show a message; SPEAKER and DEFAULT always apply.
            when (type) {
                AudioCastType.BLUETOOTH -> {
                    if (checkBlueTooth()) {
                        audioManager.setMode(AudioManager.MODE_NORMAL)
                        audioManager.isSpeakerphoneOn = false
                        audioManager.stopBluetoothSco()
                        audioManager.setBluetoothScoOn(true)
                    } else {
                        Utils.showMessage(
                            configuration.context, "Connect bluetooth device",
                            "Please connect a bluetooth device to select this option."
                        )
                    }
                }
                AudioCastType.HEADPHONE -> {
                    if (audioManager.isWiredHeadsetOn) {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION)
                        audioManager.isSpeakerphoneOn = false
                        audioManager.setBluetoothScoOn(false)
                        audioManager.stopBluetoothSco()
                    } else {
                        Utils.showMessage(
                            configuration.context, "Connect headphones",
                            "Please connect headphones to select this output option."
                        )
                    }
                }
                AudioCastType.SPEAKER -> {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION)
                    audioManager.isSpeakerphoneOn = true
                    audioManager.setBluetoothScoOn(false)
                    audioManager.stopBluetoothSco()
                }
                AudioCastType.DEFAULT -> {
                    audioManager.setMode(AudioManager.MODE_NORMAL)
                }
            }
        }
    }

   /**
    * True only when the permission is already granted; it never asks for it.
    */
   protected fun checkPermission(permission: String)
            = ContextCompat.checkSelfPermission(
        configuration.context,
        permission
    ) == PackageManager.PERMISSION_GRANTED


    protected fun requestPermission(permission: String, requestCode: Int) =
        requestPermission(listOf(permission), requestCode)

    companion object {
        const val READ_EXTERNAL_STORAGE_REQUEST_CODE = 21
    }
    fun requestPermission(): Boolean {
        // From API 33 this asks for READ_MEDIA_AUDIO, from API 23 to 32 for READ_EXTERNAL_STORAGE,
        // and below that for nothing. The context must be an Activity for the request, and the
        // grant is not known when this returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (configuration.context.checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    configuration.context as Activity,
                    arrayOf(Manifest.permission.READ_MEDIA_AUDIO), READ_EXTERNAL_STORAGE_REQUEST_CODE)
                return true
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (configuration.context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    configuration.context as Activity,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),  READ_EXTERNAL_STORAGE_REQUEST_CODE)
                return true
            }
        }
        return true
    }

    /**
     * Passes the request to actionListener as a RequestPermission action; without a listener
     * nothing is requested.
     */
    fun requestPermission(permissionList: List<String>, requestCode: Int) {
        actionListener?.invoke(
            RequestPermission(
                permissionList,
                requestCode
            )
        )
    }

}
