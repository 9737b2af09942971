package com.torbevio.snoozeandlose

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    SplashScreenManager.registerOnActivity(this)
    enableLockScreenAlarmDisplay()
    // The rewrite runs before super.onCreate so the React host sees the deep link at launch, and
    // passing null means no saved instance state is restored.
    applyAlarmNotificationDeepLink(intent)
    super.onCreate(null)
  }

  override fun onNewIntent(intent: Intent) {
    applyAlarmNotificationDeepLink(intent)
    // setIntent makes later getIntent calls return the rewritten intent.
    setIntent(intent)
    super.onNewIntent(intent)
  }

  /** Turns an alarm notification tap into a snoozeandlose:///alarm deep link carrying the notification data. */
  private fun applyAlarmNotificationDeepLink(intent: Intent?) {
    val notification = intent?.extras?.getBundle("notification") ?: return
    val data = notification.getBundle("data") ?: return
    val alarmId = data.getString("alarmId")
    if (alarmId.isNullOrBlank()) {
      return
    }
    // The claim key is the first non-blank of occurrenceId, localAlarmId and alarmId, so separate
    // occurrences of one alarm are deduplicated separately when they carry their own id.
    val occurrenceId = listOf(
      data.getString("occurrenceId"),
      data.getString("localAlarmId"),
      data.getString("alarmId"),
    ).firstOrNull { !it.isNullOrBlank() } ?: return
    // An occurrence that is already claimed leaves the intent untouched, so React gets no second
    // deep link for it.
    if (!AlarmRouteClaims.claim(occurrenceId)) {
      return
    }

    val deepLink = Uri.parse("snoozeandlose:///alarm").buildUpon()
    data.keySet().sorted().forEach { key ->
      data.get(key)?.toString()?.let { value ->
        deepLink.appendQueryParameter(key, value)
      }
    }
    intent.data = deepLink.build()
    intent.action = Intent.ACTION_VIEW
  }

  private fun enableLockScreenAlarmDisplay() {
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      )
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled,
          ){})

  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack(false) returns false when this activity is not the task root, and only then
      // does the default back handling run.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }

    super.invokeDefaultOnBackPressed()
  }
}
