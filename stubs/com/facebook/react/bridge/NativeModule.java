// Stand-in for React Native's NativeModule (React Native cannot run on a JVM).
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void invalidate();
}
