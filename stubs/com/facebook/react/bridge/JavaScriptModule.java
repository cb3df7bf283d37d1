// Stand-in for React Native's JavaScriptModule (see com.facebook.react.ReactActivity).
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
