// Stand-in for React Native's ViewManager: only named in package signatures here, so it has no members.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
