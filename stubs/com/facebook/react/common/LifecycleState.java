// Stand-in for React Native's LifecycleState (React Native cannot run on a JVM).
package com.facebook.react.common;

public enum LifecycleState {
    BEFORE_CREATE,
    BEFORE_RESUME,
    RESUMED,
}
