// Stand-in for React Native's JavaScriptModule: marker for the JS modules ReactContext.getJSModule hands out.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
