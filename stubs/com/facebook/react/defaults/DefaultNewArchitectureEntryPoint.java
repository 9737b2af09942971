// Stand-in for React Native's DefaultNewArchitectureEntryPoint (React Native cannot run on a JVM).
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
    public static final boolean fabricEnabled = true;

    private DefaultNewArchitectureEntryPoint() {
    }
}
