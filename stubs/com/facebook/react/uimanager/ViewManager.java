// Stand-in for React Native's ViewManager (React Native cannot run on a JVM).
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {
}
