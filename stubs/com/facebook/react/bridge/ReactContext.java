// Stand-in for React Native's ReactContext: a Context that also holds the current activity, activity-event listeners, the JS bridge and the event emitter.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The host app calls onHostResume(activity) / onHostDestroy() as its activity comes and goes, and
 * onActivityResult(...) from the activity's own onActivityResult.
 */
public class ReactContext extends ContextWrapper {

    private final Set<ActivityEventListener> activityEventListeners = new CopyOnWriteArraySet<>();
    private final CatalystInstance catalystInstance = new CatalystInstance();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter deviceEventEmitter =
            new DeviceEventManagerModule.RCTDeviceEventEmitter();
    private volatile Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /** Makes activity the current one, as React Native does when the host activity resumes. */
    public void onHostResume(Activity activity) {
        // Only the activity is kept here; React Native also calls its lifecycle listeners'
        // onHostResume.
        currentActivity = activity;
    }

    /** Forgets the current activity, as React Native does when the host activity is destroyed. */
    public void onHostDestroy() {
        currentActivity = null;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public boolean hasCurrentActivity() {
        return currentActivity != null;
    }

    /** Adding the same listener twice keeps it once. */
    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public void removeActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.remove(listener);
    }

    /**
     * Passes an activity result to every listener registered when the call starts; a listener may
     * remove itself while it runs.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public CatalystInstance getCatalystInstance() {
        return catalystInstance;
    }

    /** Only DeviceEventManagerModule.RCTDeviceEventEmitter is available; it records what is emitted. */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return jsInterface.cast(deviceEventEmitter);
        }
        // React Native hands back a proxy for any JS module interface instead of throwing.
        throw new IllegalArgumentException("No stand-in for JS module " + jsInterface.getName());
    }
}
