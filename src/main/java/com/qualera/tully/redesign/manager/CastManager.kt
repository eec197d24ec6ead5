/*
 * Routes audio output to Bluetooth, a wired headset, the speaker or normal mode by setting
 * AudioManager's mode, speakerphone and SCO flags. castAudio chooses a route per AudioCastType.
 * When the needed device is absent, it shows a message through Utils and changes no setting.
 * toggleBluetooth starts or releases SCO separately and records in isManuallyScoOn whether it
 * turned SCO on, which its off branch checks before clearing the SCO flag.
 */
package com.qualera.tully.redesign.manager

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.AudioManager
import com.qualera.tully.Utils.Utils
import com.qualera.tully.redesign.controller.studio.players.AudioCastType

class CastManager(val audioManager: AudioManager, val context: Context) {

    /**
     * Set to true only by toggleBluetooth(true); the off branch reads it but does not reset it.
     */
    private var isManuallyScoOn = false
    private fun checkBlueTooth(): Boolean {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // Bluetooth counts as connected only when an adapter exists, is enabled, and either the
        // headset or the A2DP profile reports STATE_CONNECTED.
        val isBluetoothConnected = bluetoothAdapter != null && bluetoothAdapter.isEnabled &&
                (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED ||
                        bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED)
        return isBluetoothConnected
    }

    fun toggleBluetooth(isActive:Boolean){
        if (isActive){
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION)
            audioManager.startBluetoothSco()
            audioManager.setBluetoothScoOn(true)
            isManuallyScoOn = true
        }else{
            // Clears SCO only if this class turned it on; the mode returns to MODE_NORMAL either
            // way.
            if (isManuallyScoOn && audioManager.isBluetoothScoOn()) {
                audioManager.setBluetoothScoOn(false)
            }
            audioManager.setMode(AudioManager.MODE_NORMAL)
        }
    }

    fun castAudio(type:AudioCastType){
        when(type){
            AudioCastType.BLUETOOTH -> {
                if (checkBlueTooth()){
                    // store previous volume keep the current volume too
                    val previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    audioManager.isSpeakerphoneOn = false
                    audioManager.startBluetoothSco()
                    audioManager.isBluetoothScoOn = true
                    // Writes back the music volume read before the mode and routing changes, with
                    // FLAG_PLAY_SOUND.
                    audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        previousVolume,
                        AudioManager.FLAG_PLAY_SOUND
                    )
                }else{
                    Utils.showMessage(context,"Connect bluetooth device","Please connect a bluetooth device to select this option.")
                }
            }
            AudioCastType.HEADPHONE -> {
                if(audioManager.isWiredHeadsetOn){
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    audioManager.isSpeakerphoneOn = false
                    audioManager.isBluetoothScoOn = false
                    audioManager.stopBluetoothSco()
                }else{
                    Utils.showMessage(context,"Connect headphones","Please connect headphones to select this output option.")
                }

            }
            AudioCastType.SPEAKER->{
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                audioManager.isSpeakerphoneOn = true
                audioManager.isBluetoothScoOn = false
                audioManager.stopBluetoothSco()
            }
            // DEFAULT only resets the mode, so speakerphone and SCO flags stay as the previous
            // route left them.
            AudioCastType.DEFAULT->{
                audioManager.mode = AudioManager.MODE_NORMAL
            }
            else ->{
            }
        }
    }

}
