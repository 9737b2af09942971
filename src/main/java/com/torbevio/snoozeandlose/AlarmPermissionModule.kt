/*
 * Bridges alarm setup between JavaScript and Android, and each React method reports through the
 * promise it is given. Route claims go to the AlarmRouteClaims map that MainActivity also uses, so
 * a claim from either side suppresses a repeat for the same occurrence within the claim window.
 * The channel method reads Do Not Disturb policy access before it builds the channel. The three
 * settings openers share one launcher, which opens the app details screen when the requested page
 * cannot be resolved.
 */
package com.torbevio.snoozeandlose

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.provider.Settings

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AlarmPermissionModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "AlarmPermissionModule"

  @ReactMethod
  fun claimAlarmNotificationRoute(occurrenceId: String, promise: Promise) {
    // Resolves true only for the first claim of an id inside the claim window, and resolves false
    // for a repeat.
    promise.resolve(AlarmRouteClaims.claim(occurrenceId))
  }

  @ReactMethod
  fun releaseAlarmNotificationRoute(occurrenceId: String, promise: Promise) {
    // Removing the claim lets the next claim for this id succeed at once instead of waiting for it
    // to expire.
    AlarmRouteClaims.release(occurrenceId)
    promise.resolve(null)
  }

  @ReactMethod
  fun isNotificationPolicyAccessGranted(promise: Promise) {
    val manager = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    promise.resolve(manager.isNotificationPolicyAccessGranted)
  }

  @ReactMethod
  fun configureAlarmNotificationChannel(channelId: String, soundName: String, promise: Promise) {
    // Notification channels exist only from API 26, so older devices resolve false instead of
    // rejecting.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      promise.resolve(false)
      return
    }

    try {
      val manager = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val rawResourceId = reactContext.resources.getIdentifier(
        soundName,
        "raw",
        reactContext.packageName,
      )
      // getIdentifier returns 0 for a missing resource, and the IllegalStateException thrown here
      // is caught below and rejects with alarm_channel_configuration_failed.
      check(rawResourceId != 0) { "Alarm sound resource not found: $soundName" }

      val soundUri = Uri.parse(
        "${ContentResolver.SCHEME_ANDROID_RESOURCE}://${reactContext.packageName}/raw/$soundName",
      )
      val audioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
      // Read once so that the bypass flag on the channel and the value the promise resolves with
      // always agree.
      val canBypassDnd = manager.isNotificationPolicyAccessGranted

      val channel = NotificationChannel(
        channelId,
        "Critical alarms",
        NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        description = "Rings scheduled alarms and opens the alarm challenge screen."
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        enableVibration(true)
        // Waits 0 ms, vibrates 500 ms, pauses 200 ms, then vibrates 500 ms.
        vibrationPattern = longArrayOf(0, 500, 200, 500)
        // Bypassing Do Not Disturb is only requested once policy access is granted.
        if (canBypassDnd) {
          setBypassDnd(true)
        }
        setSound(soundUri, audioAttributes)
      }
      manager.createNotificationChannel(channel)
      // Resolves true only when the channel was created with Do Not Disturb bypass requested.
      promise.resolve(canBypassDnd)
    } catch (error: Exception) {
      promise.reject("alarm_channel_configuration_failed", error)
    }
  }

  @ReactMethod
  fun openFullScreenIntentSettings(promise: Promise) {
    // Android 14 gave full-screen intent access its own settings page; older releases fall back to
    // the app details screen.
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
        data = Uri.parse("package:${reactContext.packageName}")
      }
    } else {
      Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.parse("package:${reactContext.packageName}")
      }
    }

    openSettingsIntent(intent, promise, "full_screen_settings_unavailable")
  }

  @ReactMethod
  fun openNotificationPolicyAccessSettings(promise: Promise) {
    openSettingsIntent(
      Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS),
      promise,
      "notification_policy_settings_unavailable",
    )
  }

  @ReactMethod
  fun openAlarmNotificationChannelSettings(channelId: String, promise: Promise) {
    // This page is selected by package and channel id extras, not by a package URI.
    val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
      putExtra(Settings.EXTRA_APP_PACKAGE, reactContext.packageName)
      putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
    }
    openSettingsIntent(intent, promise, "alarm_channel_settings_unavailable")
  }

  private fun openSettingsIntent(intent: Intent, promise: Promise, errorCode: String) {
    val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
      data = Uri.parse("package:${reactContext.packageName}")
    }
    // resolveActivity returns null when no installed activity handles the intent, and then the app
    // details page opens instead; the error code is used only if the launch itself throws.
    val launchIntent = if (intent.resolveActivity(reactContext.packageManager) != null) {
      intent
    } else {
      fallback
    }
    // ReactApplicationContext is not an Activity, so the launch needs FLAG_ACTIVITY_NEW_TASK.
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    try {
      reactContext.startActivity(launchIntent)
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject(errorCode, error)
    }
  }
}
