// Stand-in for React Native's CatalystInstance: hands native-to-JS calls to a JS-side handler set by the host.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls made while no handler is set are kept, in order, and delivered to the next handler set,
 * the way React Native queues calls until its JS bundle has loaded. The handler runs on the
 * caller's thread, before callFunction returns.
 */
public class CatalystInstance {

    /** The JS side: receives each callFunction(module, method, args); args may be null. */
    public interface JSHandler {
        void callFunction(String module, String method, ReadableArray args);
    }

    /** One call to JS that waits for a handler. */
    public static final class Call {
        public final String module;
        public final String method;
        public final ReadableArray args;

        Call(String module, String method, ReadableArray args) {
            this.module = module;
            this.method = method;
            this.args = args;
        }

        @Override
        public String toString() {
            return module + "." + method + "(" + args + ")";
        }
    }

    private final List<Call> pendingCalls = new ArrayList<>();
    private final List<NativeModule> nativeModules = new ArrayList<>();
    private JSHandler jsHandler;

    CatalystInstance() {
    }

    /** Registers the modules a package created, as the React Native host does at start. */
    public void addNativeModules(List<NativeModule> modules) {
        nativeModules.addAll(modules);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : nativeModules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    public void callFunction(String module, String method, WritableArray args) {
        JSHandler handler;
        synchronized (this) {
            handler = jsHandler;
            if (handler == null) {
                pendingCalls.add(new Call(module, method, args));
                return;
            }
        }
        handler.callFunction(module, method, args);
    }

    /** Sets the JS side (null unsets it) and delivers the calls that were waiting for one. */
    public void setJSHandler(JSHandler handler) {
        List<Call> waiting;
        synchronized (this) {
            jsHandler = handler;
            if (handler == null) {
                return;
            }
            waiting = new ArrayList<>(pendingCalls);
            pendingCalls.clear();
        }
        for (Call call : waiting) {
            handler.callFunction(call.module, call.method, call.args);
        }
    }

    /** The calls made since the last handler was unset, or since the start if none was set. */
    public synchronized List<Call> getPendingCalls() {
        return new ArrayList<>(pendingCalls);
    }
}
