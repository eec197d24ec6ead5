// Stand-in for React Native's DeviceEventManagerModule: holds the device event emitter, which here records what is emitted.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

import java.util.ArrayList;
import java.util.List;

public final class DeviceEventManagerModule {

    private DeviceEventManagerModule() {
    }

    /** The JS event emitter; each emit is kept, in order, for the host and the tests to read. */
    public static class RCTDeviceEventEmitter implements JavaScriptModule {

        /** One emitted event; data is the object passed to emit, by reference (may be null). */
        public static final class Event {
            public final String eventName;
            public final Object data;

            Event(String eventName, Object data) {
                this.eventName = eventName;
                this.data = data;
            }

            @Override
            public String toString() {
                return eventName + " " + data;
            }
        }

        private final List<Event> events = new ArrayList<>();

        public synchronized void emit(String eventName, Object data) {
            events.add(new Event(eventName, data));
        }

        /** A copy of the events emitted so far, oldest first. */
        public synchronized List<Event> getEmittedEvents() {
            return new ArrayList<>(events);
        }
    }
}
