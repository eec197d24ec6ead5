/*
 * Host actions: creating a project, empty or with a beat, opening or initialising one, opening
 * latency or another app by package name, and login or logout; some take the JavaScript caller's
 * Promise.
 */
package com.reactlibrary.interfaces;

import com.facebook.react.bridge.Promise;
import com.reactlibrary.model.Asset;
import com.reactlibrary.model.NewProject;

public interface DriveCallbacks {
    void createProject(Promise promise);
    void createProjectWithBeat(Asset beat, Promise promise);
    void openProject(NewProject project, Promise promise);
    void init(boolean resetProject, Promise promise);
    void openLatency();
    void openOtherApp(String packageName, Promise promise);
    void login();
    void logout();
}
