/*
 * Turns telephony call-state changes into app broadcasts: idle sends ON_CALL_END, off-hook sends
 * ON_CALL_ANSWER, and ringing sends ON_CALL_RECEIVE. Each goes through Utils.sendBroadCast with
 * the context given at construction. Each of these states also logs the current audio routing. On
 * idle, if Bluetooth SCO audio is still on, it first puts audio back into normal mode and turns
 * SCO and speakerphone off.
 */
package com.qualera.tully.services;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.qualera.tully.Utils.ActionEventConstant;
import com.qualera.tully.Utils.Utils;

public class MyPhoneStateListener extends PhoneStateListener {

    private static final String TAG = MyPhoneStateListener.class.getSimpleName();
    /**
     * Used both to look up the AudioManager and as the broadcast sender, so it must be non-null
     * before the first callback arrives.
     */
    private Context context;

    public MyPhoneStateListener(Context context) {
        this.context = context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // One bare intent with no extras is built per callback; only its action differs by state.
        Intent intent = new Intent();
        // A state outside these three constants matches no case, so nothing is logged or
        // broadcast.
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Log.e("STATE","CALL_STATE_IDLE");
                Log.e(TAG,"MODE : "+audioManager.getMode());
                Log.e(TAG,"isBluetoothScoOn : "+audioManager.isBluetoothScoOn());
                Log.e(TAG,"isSpeakerphoneOn : "+audioManager.isSpeakerphoneOn());
                Log.e(TAG,"isMicrophoneMute : "+audioManager.isMicrophoneMute());
                Log.e(TAG,"isBluetoothA2dpOn : "+audioManager.isBluetoothA2dpOn());
                // This reset runs before the end broadcast, so receivers of ON_CALL_END already
                // find SCO off and the mode set to normal.
                if(audioManager.isBluetoothScoOn()) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                }
                intent.setAction(ActionEventConstant.ON_CALL_END);
                Utils.sendBroadCast(context,intent);
                break;
            // Off-hook is reported once a call is active, whether it was answered or dialled out,
            // so ON_CALL_ANSWER also fires for outgoing calls.
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.e("STATE","CALL_STATE_OFFHOOK");
                Log.e(TAG,"MODE : "+audioManager.getMode());
                Log.e(TAG,"isBluetoothScoOn : "+audioManager.isBluetoothScoOn());
                Log.e(TAG,"isSpeakerphoneOn : "+audioManager.isSpeakerphoneOn());
                Log.e(TAG,"isMicrophoneMute : "+audioManager.isMicrophoneMute());
                Log.e(TAG,"isBluetoothA2dpOn : "+audioManager.isBluetoothA2dpOn());
                intent.setAction(ActionEventConstant.ON_CALL_ANSWER);
                Utils.sendBroadCast(context,intent);
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Log.e("STATE","CALL_STATE_RINGING");
                Log.e(TAG,"MODE : "+audioManager.getMode());
                Log.e(TAG,"isBluetoothScoOn : "+audioManager.isBluetoothScoOn());
                Log.e(TAG,"isSpeakerphoneOn : "+audioManager.isSpeakerphoneOn());
                Log.e(TAG,"isMicrophoneMute : "+audioManager.isMicrophoneMute());
                Log.e(TAG,"isBluetoothA2dpOn : "+audioManager.isBluetoothA2dpOn());
                intent.setAction(ActionEventConstant.ON_CALL_RECEIVE);
                Utils.sendBroadCast(context,intent);
                break;
        }
    }

}
