// Stand-in for React Native's ViewManager (see ReactActivity); no package here has one.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
