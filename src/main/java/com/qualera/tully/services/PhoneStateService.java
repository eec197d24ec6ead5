/*
 * A broadcast receiver that, on its first onReceive, registers a MyPhoneStateListener for
 * call-state changes. The flag stops later broadcasts to the same receiver instance from
 * registering again. onDestroy unregisters the listener and needs onReceive to have run first,
 * because telephony stays null until then.
 */
package com.qualera.tully.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneStateService extends BroadcastReceiver {

    private static final String TAG = PhoneStateService.class.getSimpleName();
    TelephonyManager telephony;
    public MyPhoneStateListener phoneListener;
    private boolean isSubscribedToTelephony = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG,"ENTER");
        if(!isSubscribedToTelephony){
            // The listener keeps this receive-time context for all its later broadcasts.
            phoneListener = new MyPhoneStateListener(context);
            telephony = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(phoneListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
            isSubscribedToTelephony = true;
        }
    }

    public void onDestroy()
    {
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }
}
