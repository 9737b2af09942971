// Stand-in for React Native's ReactContextBaseJavaModule (React Native cannot run on a JVM).
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }

    @Override
    public void invalidate() {
    }
}
