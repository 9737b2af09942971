/*
 * Walks through the start path once and prints what it sees instead of asserting. Robolectric
 * builds MainActivity from a notification tap. The test then takes the React context from the
 * application's host and calls two native modules, each with a RecordingPromise. Each value is
 * printed right after its call returns, so a promise that settles later prints null.
 */
package com.torbevio.snoozeandlose

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's start: Android creates MainApplication from the manifest and opens MainActivity
 * from an alarm-notification tap; JavaScript's part then calls two modules from its packages.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    val data = Bundle().apply { putString("alarmId", "alarm-1"); putString("occurrenceId", "alarm-1@0700") }
    val tap = Intent(Intent.ACTION_MAIN).putExtra("notification", Bundle().apply { putBundle("data", data) })
    // setup runs the full start (create, start, resume, visible), unlike MainActivityTest, which
    // stops after create.
    val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
    println("Application: ${RuntimeEnvironment.getApplication().javaClass.name}")
    println("Deep link: ${activity.intent.data}")

    // The cast needs the manifest's application to implement ReactApplication; getNativeModule
    // gives null for a module no package supplied, which the !! below turns into an exception.
    val context = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost.reactContext
    val capabilities = RecordingPromise()
    context.getNativeModule(CharitySmsModule::class.java)!!.capabilities(capabilities)
    println("CharitySmsModule.capabilities resolved: ${capabilities.value}")
    val claim = RecordingPromise()
    context.getNativeModule(AlarmPermissionModule::class.java)!!.claimAlarmNotificationRoute("alarm-1@0700", claim)
    println("AlarmPermissionModule.claimAlarmNotificationRoute resolved: ${claim.value}")
  }
}
