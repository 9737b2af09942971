// Stand-in for Expo's SplashScreenManager (Expo cannot run on a JVM): there is no splash screen
// to show, so registering an activity does nothing.
package expo.modules.splashscreen;

import android.app.Activity;

public final class SplashScreenManager {
    private SplashScreenManager() {
    }

    public static void registerOnActivity(Activity activity) {
    }
}
