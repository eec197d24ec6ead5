/*
 * Checks that call-state changes from the telephony service come out as local broadcasts, one
 * action per state, in order. A recorder on the app's LocalBroadcastManager collects the actions.
 * A system phone-state broadcast is sent first to start the forwarding. Then the shadowed
 * TelephonyManager is stepped through ringing, off-hook and idle, with the main looper idled after
 * each step so queued callbacks run before the next state. The recorded actions are compared as
 * one ordered list.
 */
package com.qualera.tully;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The system's phone-state broadcast reaches the manifest's PhoneStateService, which forwards each call state. */
@RunWith(RobolectricTestRunner.class)
public class PhoneStateTest {

    @Test
    public void callStatesAreForwardedAsOnCallBroadcasts() {
        Context app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        // Appends each action as it arrives, so the final assertion checks both which actions came
        // and their order.
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        };
        // Only the three forwarded actions pass this filter, so any other local broadcast sent
        // during the test is not recorded.
        IntentFilter filter = new IntentFilter("ON_CALL_RECEIVE");
        filter.addAction("ON_CALL_ANSWER");
        filter.addAction("ON_CALL_END");
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        // Sends the system broadcast first so its receiver sets up the forwarding; idling the
        // looper lets that delivery finish before any state is set.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        ShadowLooper.idleMainLooper();
        actions.clear(); // the listener is told the current (idle) state when it registers
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Each state is set and the looper idled before the next one, so every change is delivered
        // on its own; RINGING, OFFHOOK and IDLE should map in turn to the three expected actions.
        for (int state : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK,
                TelephonyManager.CALL_STATE_IDLE}) {
            shadowOf(telephony).setCallState(state);
            ShadowLooper.idleMainLooper();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);

        assertEquals(Arrays.asList("ON_CALL_RECEIVE", "ON_CALL_ANSWER", "ON_CALL_END"), actions);
    }
}
