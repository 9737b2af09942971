// Stand-in for React Native's ReactActivityDelegate (React Native cannot run on a JVM): keeps the
// React context's current activity and lifecycle state in step with the activity.
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivityDelegate {
    private final ReactActivity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    public String getMainComponentName() {
        return mainComponentName;
    }

    private ReactApplicationContext reactContext() {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactContext();
    }

    public void onResume() {
        reactContext().onHostResume(activity);
    }

    public void onPause() {
        reactContext().onHostPause();
    }

    public void onDestroy() {
        reactContext().onHostDestroy();
    }
}
